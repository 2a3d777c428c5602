/*
 * Lets a signed-in user set a new password by typing it twice. onCreate binds the four views
 * before attaching listeners, an order the lateinit fields require. A save tap first checks that
 * both fields have at least eight characters and then that they match. Only then does it call
 * submitPasswordChange, which shows the loader and calls PelmelixUser.changePassword on an IO
 * coroutine. On error the result is logged to Crashlytics and a message is shown. On success,
 * acknowledging the dialog logs the user out and restarts at the login screen in a fresh task.
 */
package com.mellavel.screens.main_tab.more.user_profile.user_profile_tab

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.PelmelixAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

class UserPasswordChangeActivity : BaseActivity() {

    /**
     * These fields are assigned only in bindViews, and reading any of them before that throws.
     */
    lateinit var changePasswordText : EditText
    lateinit var confirmPasswordText : EditText
    lateinit var saveButton : TextView
    lateinit var backButton : ConstraintLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_menu_user_password_change_layout )
        bindViews()
        setupListeners()
    }

    fun bindViews() {
        changePasswordText = findViewById(R.id.resetPasswordTextEdit)
        confirmPasswordText = findViewById(R.id.resetPasswordConfirmationText)
        saveButton = findViewById(R.id.passwordChangedSaveButton)
        backButton = findViewById(R.id.changePasswordBackButton)
    }

    fun setupListeners() {
        saveButton.setOnClickListener {
            // length() > 7 means at least eight characters, so a seven-character entry such as
            // "abcdefg" fails here and gets the weak-password message even when both fields match.
            if (changePasswordText.length() > 7 && confirmPasswordText.length() > 7) {
                if (changePasswordText.text.toString() == confirmPasswordText.text.toString()) {
                    submitPasswordChange()
                } else {
                    // Shown when both entries are long enough but differ; nothing is sent in that
                    // case.
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this,
                        getString(R.string.password_mismatch),
                        getString(R.string.ok), getString(R.string.ok),
                        {}
                    )
                }
            } else {
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR,
                    this,
                    getString(R.string.password_weak),
                    getString(R.string.ok), getString(R.string.ok),
                    {}
                )
            }
        }
        // Back finishes the activity without saving anything.
        backButton.setOnClickListener { finish() }
    }

    fun submitPasswordChange() {
        // Repeats the match check, so this method does nothing if the fields differ; the length
        // rule is not checked again here.
        if (changePasswordText.text.toString() == confirmPasswordText.text.toString()) {
            LoaderManager.getInstance().showLoader(this)

            CoroutineScope(Dispatchers.IO).launch {
                // The text is read inside the IO coroutine, so the value sent is whatever the
                // field holds when the coroutine starts.
                PelmelixUser.changePassword(changePasswordText.text.toString().toString()) { response, error ->
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.toString())
                        // The loader is dismissed before the dialog in both branches, so it does
                        // not stay over the alert.
                        LoaderManager.getInstance().dismissLoader()
                        AlertDialogManager.getInstance().show(DialogType.ERROR, this@UserPasswordChangeActivity, error.errMessage ?: getString(R.string.error_try_again), getString(R.string.ok), getString(R.string.ok), {})
                    } else{
                        LoaderManager.getInstance().dismissLoader()
                        // After a successful change the user has to log in again
                        AlertDialogManager.getInstance().show(DialogType.SUCCESS,this@UserPasswordChangeActivity,getString(R.string.saved_success), getString(R.string.ok),null) {
                            // Logging out and starting LoginScreen with CLEAR_TASK and NEW_TASK
                            // clears the existing task, so back cannot return to the profile
                            // screens under the old session.
                            PelmelixAuth.logout()
                            val intent = Intent(this@UserPasswordChangeActivity, LoginScreen::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }


}
