/*
 * Shows the legal page with three tappable rows: back closes the activity, while the terms and
 * privacy rows each log an analytics event and open a fixed web address through an ACTION_VIEW
 * intent. Views must be bound in onCreate before click listeners are set, since the listeners are
 * attached to the lateinit fields.
 */
package com.mellavel.screens.main_tab.more_tab.legal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsTracker
import com.mellavel.BaseActivity
import com.mellavel.R

class MoreTabLegalScreen : BaseActivity() {
    //Views
    lateinit var backButton : ConstraintLayout
    lateinit var termsButton : ConstraintLayout
    lateinit var privacyButton : ConstraintLayout
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_tab_legal_screen)

        // Must come before setClickListeners, because reading an unassigned lateinit field throws
        // UninitializedPropertyAccessException.
        bindViews()
        setClickListeners()
    }

    private fun setClickListeners() {
        backButton.setOnClickListener { finish() }
        termsButton.setOnClickListener { openTerms() }
        privacyButton.setOnClickListener { openPrivacyPolicy() }
    }

    private fun openPrivacyPolicy(){
        AnalyticsTracker.getInstance().logEvent("privacy_policy_selected_more",null)
        // ACTION_VIEW on a web URI hands the page to whichever app handles it, usually a browser.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tradingbot.example/privacy"))
        startActivity(browserIntent)
    }

    private fun bindViews() {
        backButton = findViewById(R.id.moreTabLegalScreenBackButton)
        termsButton = findViewById(R.id.moreTabLegalScreenTermsView)
        privacyButton = findViewById(R.id.moreTabLegalScreenPrivacyView)
    }

    private fun openTerms(){
        AnalyticsTracker.getInstance().logEvent("terms_conditions_selected_more",null)
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tradingbot.example/terms"))
        startActivity(browserIntent)
    }
}
