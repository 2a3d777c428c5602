/*
 * Shows the email from a user profile that arrives as a JSON string in the "profile" intent extra,
 * and offers a back button and a save action. onCreate parses the profile with Gson before wiring
 * the clicks.
 */
package com.mellavel.screens.main_tab.more.user_profile.user_profile_tab

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.gson.Gson
import unnamed.UserProfile

class UserEmailChangeActivity : BaseActivity() {
    var userProfile: UserProfile? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_menu_user_email_change_layout)
        loadUserProfile()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.emailChangeBackButton).setOnClickListener {
            // Calls the superclass back handling directly to leave this screen.
            super.onBackPressed()
        }

        findViewById<TextView>(R.id.emailChangeSaveTextView).setOnClickListener {
            saveEmail()
        }
    }

    private fun saveEmail() {   //todo logic
    }

    private fun loadUserProfile() {
        val profileJson = intent.extras?.getString("profile") ?: ""
        userProfile = Gson().fromJson(profileJson, UserProfile::class.java)
        // If the profile fails to parse to an object or has no email, orEmpty shows a blank field
        // instead of "null".
        findViewById<TextView>(R.id.emailChangeTextView).text = userProfile?.email.orEmpty()
    }

}
