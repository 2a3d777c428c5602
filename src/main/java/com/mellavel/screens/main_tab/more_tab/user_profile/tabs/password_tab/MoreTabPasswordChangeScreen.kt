/*
 * Lets the user type a new password twice, checks it on the device, then sends it through
 * PelmelixUser.changePassword. onCreate binds the views, wires the click listeners and adds the
 * text watchers, in that order. Typing in either field decides whether Save is shown. Pressing
 * Save runs the local checks, then a background call whose callback moves to the main thread to
 * close the loader and show a result dialog. Confirming the success dialog logs out and restarts
 * the app at LoginScreen.
 */
package com.mellavel.screens.main_tab.more_tab.user_profile.tabs.password_tab

import alert.AlertDialogManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.LoaderManager
import app.ui.utils.PasswordValidator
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

class MoreTabPasswordChangeScreen : BaseActivity() {

    /**
     * These lateinit views are assigned only in bindViews, and reading any of them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backButton: ConstraintLayout
    private lateinit var newPasswordText: EditText
    private lateinit var confirmNewPasswordText: EditText
    private lateinit var saveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_tab_password_change_screen)

        // This order matters because the listeners and watchers read the views that bindViews
        // assigns.
        bindViews()
        setClickListeners()
        addTextWatchers()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.moreTabPasswordChangeScreenBackButton)
        newPasswordText = findViewById(R.id.moreTabPasswordChangeScreenNewPasswordEditText)
        confirmNewPasswordText = findViewById(R.id.moreTabPasswordChangeScreenConfirmNewPasswordEditText)
        saveButton = findViewById(R.id.moreTabPasswordChangeScreenSaveButton)

        // Text class combined with the password variation makes the field mask what is typed.
        newPasswordText.inputType =
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmNewPasswordText.inputType =
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD

        // Save starts hidden and only the text watcher shows it, while INVISIBLE keeps its space
        // in the layout.
        saveButton.visibility = View.INVISIBLE
    }

    private fun setClickListeners() {
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { validateAndSubmit() }
    }

    private fun addTextWatchers() {
        // One watcher is shared by both fields, so a keystroke in either field checks both fields
        // again.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButtonVisibility()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        newPasswordText.addTextChangedListener(watcher)
        confirmNewPasswordText.addTextChangedListener(watcher)
    }

    private fun updateSaveButtonVisibility() {
        val newPwd = newPasswordText.text.toString()
        val confirm = confirmNewPasswordText.text.toString()
        // isNotBlank treats whitespace-only text such as "   " as empty, so the button stays
        // hidden until both fields hold a visible character.
        saveButton.visibility = if (newPwd.isNotBlank() && confirm.isNotBlank()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    private fun validateAndSubmit() {
        val newPwd = newPasswordText.text.toString()
        val confirmPwd = confirmNewPasswordText.text.toString()

        // The checks run in order, and the first one that fails shows a single error dialog and
        // returns, so "abc" against "abd" reports a mismatch before strength is ever checked.
        if (newPwd.isEmpty() || confirmPwd.isEmpty()) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR, this,
                getString(R.string.password_weak),
                getString(R.string.ok),
                getString(R.string.ok),
                {}
            )
            return
        }

        // The comparison is exact and case-sensitive, so "Pass1" and "pass1" do not match.
        if (newPwd != confirmPwd) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR, this,
                getString(R.string.password_mismatch),
                getString(R.string.ok),
                getString(R.string.ok),
                {}
            )
            return
        }

        val validation = PasswordValidator.validate(newPwd)
        // The validator's own message is shown when present, and password_weak is used when it is
        // null.
        if (!validation.isValid) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR, this,
                validation.message ?: getString(R.string.password_weak),
                getString(R.string.ok),
                getString(R.string.ok),
                {}
            )
            return
        }

        submitPasswordChange(newPwd)
    }

    private fun submitPasswordChange(newPassword: String) {
        // The loader stays up until the callback dismisses it on the main thread.
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.changePassword(newPassword) { _, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        // The error is logged to Crashlytics before the dialog shows errMessage,
                        // or error_try_again when errMessage is null.
                        FirebaseCrashlytics.getInstance().log(error.toString())
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR, this@MoreTabPasswordChangeScreen,
                            error.errMessage ?: getString(R.string.error_try_again),
                            getString(R.string.ok),
                            getString(R.string.ok),
                            {}
                        )
                    } else {
                        // The success dialog passes null for the second button text, and its
                        // action runs navigateToLogin.
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS, this@MoreTabPasswordChangeScreen,
                            getString(R.string.saved_success),
                            getString(R.string.ok),
                            null,
                            { navigateToLogin() }
                        )
                    }
                }
            }
        }
    }

    private fun navigateToLogin() {
        PelmelixAuth.logout()
        val intent = Intent(this, LoginScreen::class.java)
        // NEW_TASK with CLEAR_TASK drops the whole back stack, including this screen, so Back
        // cannot return here after logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
