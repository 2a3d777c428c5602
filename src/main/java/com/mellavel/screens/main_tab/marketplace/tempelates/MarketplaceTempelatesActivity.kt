/*
 * Hosts two tabs that swap fragments in the R.id.flfragment3 container and restyle a pair of tab
 * labels and underline views to show which tab is active. onCreate builds both fragments and both
 * fonts once, shows the marketplace fragment first, and wires each label's click to one of the two
 * select methods. Each select method begins a transaction, replaces the container's content,
 * applies colours and fonts, then commits.
 */
package com.mellavel.screens.main_tab.marketplace.tempelates

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.mellavel.BaseActivity
import com.mellavel.R
import app.templates.MarketplaceTemplatesFragment
import app.templates.MyTemplatesFragment

class MarketplaceTempelatesActivity:BaseActivity() {
    lateinit var backButton:ConstraintLayout

    /**
     * Shows the marketplace fragment, gives its label and underline the highlight colour and
     * semibold font, and dims the other tab. Fonts arrive semibold first here, the reverse of
     * selectMyTemplatesTab, and the click handler in onCreate passes them in that order.
     */
    private fun selectMarketplaceTab(
        activity: MarketplaceTempelatesActivity,
        marketplaceFragment:MarketplaceTemplatesFragment,
        marketplaceButton: TextView,
        myTemplatesButton: TextView,
        marketplaceLine:View,
        myTemplatesLine:View,
        semiboldFont: Typeface?,
        regularFont: Typeface?,
        it: View
    ) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.flfragment3, marketplaceFragment)

        marketplaceButton.setTextColor(Color.parseColor("#00B2C8"))
        myTemplatesButton.setTextColor(Color.parseColor("#5A5B72"))
        marketplaceLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        myTemplatesLine.setBackgroundColor(Color.parseColor("#E2E2E9"))
        marketplaceButton.typeface =semiboldFont
        myTemplatesButton.typeface =regularFont
        // The styling above applies at once, while the replace runs when the fragment manager
        // executes the committed transaction.
        transaction.commit()
    }

    /**
     * Mirror of selectMarketplaceTab with the highlight on the second tab; here the font
     * parameters come regular first.
     */
    private fun selectMyTemplatesTab(
        activity: MarketplaceTempelatesActivity,
        myTemplatesFragment:MyTemplatesFragment,
        marketplaceButton: TextView,
        myTemplatesButton: TextView,
        marketplaceLine:View,
        myTemplatesLine:View,
        regularFont: Typeface?,
        semiboldFont: Typeface?,
        it: View
    ) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.flfragment3, myTemplatesFragment)
        marketplaceButton.setTextColor(Color.parseColor("#5A5B72"))
        myTemplatesButton.setTextColor(Color.parseColor("#00B2C8"))
        marketplaceLine.setBackgroundColor(Color.parseColor("#E2E2E9"))
        myTemplatesLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        marketplaceButton.typeface =regularFont
        myTemplatesButton.typeface =semiboldFont
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.marketplace_templates_layout)

        val marketplaceButton = findViewById<TextView>(R.id.marketplaceButton)
        val myTemplatesButton = findViewById<TextView>(R.id.myTemplatesButton)

        val marketplaceLine = findViewById<View>(R.id.marketplaceLine)
        val myTemplatesLine = findViewById<View>(R.id.myTemplatesLine)

        backButton = findViewById<ConstraintLayout>(R.id.templatesBackButton)
        backButton.setOnClickListener {
            super.onBackPressed()
        }

        // Created once and captured by the click closures, so switching tabs back and forth reuses
        // these same instances.
        val marketplaceFragment = MarketplaceTemplatesFragment()
        val myTemplatesFragment = MyTemplatesFragment()

        val regularFont = ResourcesCompat.getFont(this@MarketplaceTempelatesActivity, R.font.sourcesans_pro_regular)
        val semiboldFont = ResourcesCompat.getFont(this@MarketplaceTempelatesActivity,R.font.sourcesans_pro_semibold)

        // Puts the marketplace fragment in place without going through selectMarketplaceTab, so
        // the labels keep the layout's styling until a tab is clicked.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.flfragment3, marketplaceFragment)
        transaction.commit()

        marketplaceButton.setOnClickListener {
            selectMarketplaceTab(this, marketplaceFragment, marketplaceButton,myTemplatesButton,marketplaceLine,myTemplatesLine,semiboldFont,regularFont, it)
        }
        myTemplatesButton.setOnClickListener{
            selectMyTemplatesTab(this, myTemplatesFragment, marketplaceButton,myTemplatesButton,marketplaceLine,myTemplatesLine,regularFont,semiboldFont, it)
        }
    }

    companion object {
        /**
         * Forwards to the private selectMarketplaceTab, which the companion can reach because it
         * belongs to the same class. nameView and priceView fill the two label slots, imageView
         * and badgeView the two underline slots, and boldFont goes where the semibold font goes.
         */
        @JvmStatic
        fun handleTemplateClick(activity: MarketplaceTempelatesActivity, info: MarketplaceTemplatesFragment, nameView: TextView, priceView: TextView, imageView: View, badgeView: View, regularFont: Typeface?, boldFont: Typeface?, view: View) =
            activity.selectMarketplaceTab(activity, info, nameView, priceView, imageView, badgeView, boldFont, regularFont, view)
    }

}
