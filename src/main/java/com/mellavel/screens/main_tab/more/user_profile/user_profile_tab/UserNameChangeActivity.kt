/*
 * Lets the user edit their profile name. The profile arrives as JSON in the launching intent's
 * "profile" extra, is parsed into userProfile, and its name is shown in the editable field. Saving
 * reads that field, shows the loader, and calls PelmelixUser.updateUserProfile on an IO coroutine
 * with the new name plus the stored fields. The callback hides the loader and shows an error or
 * success dialog on the main thread.
 */
package com.mellavel.screens.main_tab.more.user_profile.user_profile_tab

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser
import unnamed.UserProfile

class UserNameChangeActivity : BaseActivity() {

    /**
     * Parsed once in loadUserProfile and read in saveUserName; if no profile extra was passed it
     * stays null, and every other field is then sent as an empty string.
     */
    var userProfile: UserProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_menu_user_profile_edit_name_layout)
        // Loading comes before the listeners are attached, so a save tap always sees the parsed
        // profile.
        loadUserProfile()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.editNameBackButton).setOnClickListener { super.onBackPressed() }
        findViewById<TextView>(R.id.emailChangeSaveTextView).setOnClickListener { saveUserName() }
    }

    private fun loadUserProfile() {
        // A missing extra becomes an empty string, which Gson parses to null rather than throwing,
        // so the name field simply starts blank.
        val profileString = intent.extras?.getString("profile").orEmpty()
        userProfile = Gson().fromJson(profileString, UserProfile::class.java)
        findViewById<TextView>(R.id.emailChangeTextView).text = userProfile?.name ?: ""
    }

    fun saveUserName() {
        val newName = findViewById<TextView>(R.id.emailChangeTextView).text.toString()
        LoaderManager.getInstance().showLoader(this)

        // The update runs off the main thread, and the loader shown above stays up until the
        // callback dismisses it.
        CoroutineScope(Dispatchers.IO).launch {
            // Only the name changes; the other profile fields are sent back unchanged
            PelmelixUser.updateUserProfile(
                newName,
                userProfile?.addressOne ?: "",
                userProfile?.addressTwo ?: "",
                userProfile?.city ?: "",
                userProfile?.region ?: "",
                userProfile?.country ?: "",
                userProfile?.countryNationality ?: "",
                userProfile?.postalCode ?: "",
                userProfile?.phone ?: "",
                userProfile?.website ?: ""
            ) { responseText, error ->
                LoaderManager.getInstance().dismissLoader()
                // Dialogs touch views, so the result is handled on the main dispatcher whatever
                // thread the callback arrives on.
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        println(error)
                        // Falls back to the generic retry message when the error carries no text,
                        // and the screen stays open so the user can try again.
                        AlertDialogManager.getInstance().show(DialogType.ERROR, this@UserNameChangeActivity, error.errMessage ?: getString(R.string.error_try_again), getString(R.string.ok), getString(R.string.ok)) {}
                    } else {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@UserNameChangeActivity,
                            getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            println(responseText)
                            // The screen closes only after the success dialog is acknowledged,
                            // which returns the user to the previous screen.
                            super.onBackPressed()
                        }
                    }
                }
            }
        }
    }
}
