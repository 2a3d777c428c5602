/*
 * Legal menu screen with a privacy row and a terms row, each logging an analytics event and then
 * opening a web page with ACTION_VIEW, plus a back image that finishes the activity.
 */
package com.mellavel.screens.main_tab.more.legal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsTracker
import com.mellavel.BaseActivity
import com.mellavel.R

class MoreLegalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_legal_layout)
        // Must run after setContentView, because it looks up views in that layout.
        setClickListeners()
    }

    fun close() {
        finish()
    }

    fun setClickListeners(){
        findViewById<ConstraintLayout>(R.id.privacyPolicyConstraintLayout).setOnClickListener { openPrivacyPolicy() }
        findViewById<ConstraintLayout>(R.id.termsAndConditionsLayout).setOnClickListener { openTerms() }
        findViewById<ImageView>(R.id.legaleBackButtonImage).setOnClickListener{ close() }
    }

    fun openPrivacyPolicy(){
        // Logs the event with no parameters before the browser intent is started.
        AnalyticsTracker.instance.logEvent("privacy_policy_selected_more", null)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy")))
    }

    fun openTerms(){
        AnalyticsTracker.instance.logEvent("terms_conditions_selected_more", null)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/terms")))
    }

}
