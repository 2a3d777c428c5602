/*
 * Hosts the app's main tabs behind a bottom navigation bar. Each tab fragment is created once in
 * onCreate and swapped into the container by showFragment whenever its tab is chosen. Saved state
 * is not passed on, so the activity always starts on the positions tab. It also shows a rating
 * prompt on a specific login count and overrides the font scale on create and on resume.
 */
package com.mellavel.screens.main_tab

import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.hopper.ui.PositionsDashboardFragment
import app.marketplace2.MarketplaceFragment
import app.more2.MoreTabFragment
import app.order.TradeTabFragment
import app.rating2.RatingDialogManager
import app.tutorial.config.ConfigEducationDialogFragment
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import tutorial2.PositionsTutorialDialogFragment
import trade.tab.TradeFragment

class TabBarMainActivity : BaseActivity() {
    val logTag : String = "TabBarMainActivity"

    // Override the onBackPressed method to do nothing
    @Override
    override fun onBackPressed() {
        // Do nothing to disable the back button functionality
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState keeps restored fragments from being
        // recreated, so showFragment below decides the content.
        super.onCreate(null)
        setContentView(R.layout.activity_tab_bar_main)

        // Create instances of the fragments
        val marketplaceFragment = MarketplaceFragment()
        val moreFragment = MoreTabFragment()
        val positionsFragment = PositionsDashboardFragment()

        val tradeFragment = TradeFragment()


        val tradeTabFragment = TradeTabFragment()

       // Disable the default tinting of the BottomNavigationView

        val bottomNavigationView: BottomNavigationView =
            findViewById(R.id.bottom_navigation)

        bottomNavigationView.itemIconTintList = null
        val prefs = appPreferences
        var loginCount = prefs.getInt("loginCount", 0)
        var isAlreadyRated = prefs.getBoolean("isAlreadyRated", false)

        PositionsTutorialDialogFragment()

        ConfigEducationDialogFragment()


        // Show the Dashboard fragment by default
        showFragment(positionsFragment)

        Log.i("login_count",loginCount.toString())
        // The prompt appears only when the stored count equals exactly 5 and no rating is
        // recorded; a count of 4 or 6 shows nothing.
        if(!isAlreadyRated && loginCount == 5) {
            RatingDialogManager.instance.show2(this)
        }
        // Set up the bottom navigation item selection listener
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.positionsTab -> {
                    showFragment(positionsFragment)
                    Log.i(logTag, "Positions Selected")
                }
                R.id.tradeTab -> {
                    showFragment(tradeTabFragment)
                    Log.i(logTag, "Trade Selected")
                }
                R.id.marketPlaceTab -> {

                    showFragment(marketplaceFragment)
                    Log.i(logTag, "Marketplace Selected")
                }

                R.id.moreTab -> {
                    showFragment(moreFragment)
                    Log.i(logTag, "More Selected")
                }
            }
            // Returning true marks the tapped item as selected, even for an id none of the
            // branches handle.
            true
        }
        applyFontScale() // Apply the font scale override
    }

    override fun onResume() {
        super.onResume()
        applyFontScale() // Ensure font scale is applied when the activity is resumed
    }

    /**
     * Fixes the font scale at 1.0, so scaledDensity equals density and text ignores the system
     * font size. densityDpi comes from the horizontal dpi times 1.1; for example, an xdpi of 400
     * gives 440.
     */
    fun applyFontScale() {
        val configuration: Configuration = resources.configuration
        configuration.fontScale = 1.0f // Set the font scale as required

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        configuration.densityDpi = (resources.displayMetrics.xdpi * 1.1).toInt() // Adjust density if needed

        baseContext.resources.updateConfiguration(configuration, metrics)
    }
    fun getGoogleSignInOptions(): GoogleSignInOptions {
        // The same web client id string is used both for the ID token and for the server auth
        // code.
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_client_id_web_client))
            .requestServerAuthCode(getString(R.string.google_client_id_web_client))
            .requestEmail()
            .build()
    }

    /**
     * replace removes whatever fragment was in the container before. Reusing the same instances
     * keeps their fields, but their views are created again on each switch.
     */
    fun showFragment(fragment: Fragment) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }
}
