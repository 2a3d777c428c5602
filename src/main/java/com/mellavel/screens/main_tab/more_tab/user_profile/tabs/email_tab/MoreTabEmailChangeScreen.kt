/*
 * Lets the user change the account email. onCreate binds the views, wires the back and save
 * buttons, then fills the field from a JSON profile passed in the intent extras. Saving checks the
 * text locally. If it passes, a loader is shown and PelmelixUser.changeEmail runs inside an IO
 * coroutine. Its callback dismisses the loader and shows either an error dialog or a success
 * dialog; confirming the success dialog leaves the screen.
 */
package com.mellavel.screens.main_tab.more_tab.user_profile.tabs.email_tab

import alert.AlertDialogManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser
import unnamed.UserProfile

class MoreTabEmailChangeScreen : BaseActivity() {

    private lateinit var backButton: ConstraintLayout
    private lateinit var emailText: EditText
    private lateinit var saveButton: Button
    /**
     * Parsed from the intent in loadProfileIntoForm and compared against the typed text to decide
     * whether the save button shows.
     */
    private var profile: UserProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_tab_email_change_screen)

        // Must run first, because the later calls read the lateinit view fields and would throw if
        // they were not yet assigned.
        bindViews()
        setUpClickListeners()
        loadProfileIntoForm()
    }

    private fun setUpClickListeners() {
        backButton.setOnClickListener {
            this.onBackClick(it)
        }

        saveButton.setOnClickListener {
            this.onSaveClick(it)
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onSaveClick(view: View) {
        this.validateAndSubmit()
    }

    // Show a dialog
    fun showDialog(
        type: DialogType,
        msg: String,
        completeHandler: (() -> Unit)? = null
    ) {
        // The message is shown as the title with a single OK button, and the optional handler runs
        // from the dialog callback.
        AlertDialogManager.getInstance().show(
            type = type,
            context = this,
            title = msg,
            buttonText = getString(R.string.ok),
            cancelText = null,
            callback = {
                completeHandler?.invoke()
            }
        )
    }

    /**
     * Runs the superclass back behaviour, which closes the screen once the success dialog is
     * confirmed.
     */
    private fun invokeSuperOnBackPressed() {
        super.onBackPressed()
    }

    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun validateAndSubmit() {
        val emailStr = this.emailText.text.toString()
        // The empty check comes first so a blank field gets its own message instead of the format
        // error; "ab" fails only the second check.
        if (emailStr.isEmpty()) {
            showDialog(DialogType.ERROR, "Email field can't be empty!")
            return
        }

        if (!isValidEmail(emailStr)) {
            showDialog(DialogType.ERROR, "Invalid email format!")
            return
        }

        this.changeEmail(emailStr)
    }

    fun changeEmail(emailStr: String) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // The callback receives either the resulting email or an error, and the loader is
            // dismissed in both cases.
            PelmelixUser.changeEmail(emailStr) { email, error ->
                LoaderManager.getInstance().dismissLoader()

                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    showDialog(DialogType.ERROR, error.errMessage ?: "")
                    // Leaves only the callback lambda, so no success dialog follows an error.
                    return@changeEmail
                }

                showDialog(
                    type = DialogType.SUCCESS,
                    msg = "We have sent you 2 emails. Please confirm the change with your old and new email address.",
                    completeHandler = {
                        println(email)
                        this@MoreTabEmailChangeScreen.invokeSuperOnBackPressed()
                    }
                )
            }
        }
    }

    fun bindViews() {
        this.backButton = findViewById(R.id.moreTabEmailChangeScreenBackButton)
        this.emailText = findViewById(R.id.moreTabEmailChangeScreenNameEditText)
        this.saveButton = findViewById(R.id.moreTabEmailChangeScreenSaveButton)
    }

    fun loadProfileIntoForm() {
        // With no extras or no "profile" key, Gson is handed an empty string instead of JSON.
        val userProfile = this.intent.extras?.getString("profile") ?: ""
        this.profile = Gson().fromJson(userProfile, UserProfile::class.java)
        this.emailText.setText(this.profile?.email ?: "")
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* No-op */ }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { /* No-op */ }

            override fun afterTextChanged(s: Editable?) {

                // Show the save button only when the entered email differs from the profile's email
                saveButton.visibility = if (profile?.email == s.toString()) View.INVISIBLE else View.VISIBLE

            }
        })
    }
}
