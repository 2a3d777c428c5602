/*
 * Lets the user ask for a password reset email, then moves to the confirmation screen on success
 * or to the login screen on back. onCreate binds the views, attaches the text watcher and click
 * listeners, then loads the user profile in the background so Intercom knows who the user is.
 * Tapping next runs fetchAppCheckToken, which disables the button, gets a Play Integrity token and
 * passes it to resetPassword. resetPassword checks the email, sends the request on an IO
 * coroutine, and returns to the main thread to hide the loader and either navigate or show an
 * error dialog. The watcher and the request flow both change whether the next button is enabled.
 */
package com.mellavel.screens.auth.reset_password.reset

import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.appcheck.AppCheckTokens
import app.appcheck.ResponseListener
import app.auth.LoaderManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.auth.reset_password.confirmation.ResetPasswordConfirmationScreen
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import app.crypto.Base64Cipher
import dialog.DialogType
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

/**
 * Each screen action is wired in onCreate, so bindViews must run before any method that touches
 * the views below.
 */
class ResetPasswordScreen: BaseActivity() {
    /**
     * These are lateinit, so reading any of them before bindViews has assigned it throws.
     */
    lateinit var backButton: ConstraintLayout
    lateinit var emailView: MaterialCardView
    lateinit var emailText: EditText
    lateinit var nextButton: MaterialButton
    lateinit var helpButton: TextView

    /**
     * The analytics event is logged first, then the Intercom messenger is presented for the user
     * set up in loadUserProfile.
     */
    fun openSupport() {
        AnalyticsTracker.getInstance().logEvent("support_selected_reset_password", null)
        Intercom.client().present();
    }

    fun String.isValidEmail(): Boolean {
        return !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    fun fetchAppCheckToken(){
        // Disabled before the token is requested, so a second tap cannot send another
        // reset while this one is in flight. The failure branches turn it back on.
        nextButton.isEnabled = false
        // Only one of the two callbacks below runs, and it carries either the token or an error
        // message.
        AppCheckTokens.getInstance().fetchTokenWithPlayIntegrity(this, object: ResponseListener {
            override fun onSuccess(token: String) {
                // The button stays disabled here and is turned back on by whichever branch
                // resetPassword reaches.
                resetPassword(token)
            }

            override fun onFailure(errorMessage: String) {
                Log.i("appcheckerr", errorMessage)
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR,
                    this@ResetPasswordScreen,
                    errorMessage,
                    getString(R.string.close),
                    getString(R.string.close), {
                    }
                )
                nextButton.isEnabled = true
            }
        })
    }

    fun bindViews() {
        backButton = findViewById(R.id.resetPasswordScreenBackButton)
        emailView = findViewById(R.id.resetPasswordScreenEmailInputCardView)
        emailText = findViewById(R.id.resetPasswordScreenEmailEditText)
        nextButton = findViewById(R.id.resetPasswordScreenNextButton)
        helpButton = findViewById(R.id.resetPasswordScreenHelpButton)

        // The button starts enabled whatever the field holds, because the watcher only reacts once
        // the text changes.
        nextButton.isEnabled = true
    }

    fun resetPassword(appCheckToken: String) {
        val email = emailText.text.toString()
        // An empty or badly formed address ends here, with no request and no loader.
        if (email == "" || !email.isValidEmail())
            return

        // The key from the app config and the email together build the value sent as the userAgent
        // argument.
        val bitRiseKey = AppConfig.getInstance().decryptBitriseKey(this)
        val userAgent = Base64Cipher.encryptBase64String(email, bitRiseKey)
        LoaderManager.getInstance().showLoader(this)

        // The request starts on an IO coroutine. Its callback may arrive off the main thread, so
        // all UI work below goes through Dispatchers.Main.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.forgetPassword(email, userAgent, appCheckToken) { success, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()

                    // A non-null success counts as success even if an error is also present.
                    if (success != null) {
                        val resetPasswordConfirmationScreen =
                            Intent(this@ResetPasswordScreen, ResetPasswordConfirmationScreen::class.java)
                        // REORDER_TO_FRONT brings an existing confirmation screen forward instead
                        // of stacking a new copy.
                        resetPasswordConfirmationScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        nextButton.isEnabled = true
                        startActivity(resetPasswordConfirmationScreen)
                    } else {
                        val errorMsg = error?.errMessage
                        // When the error has no message, the dialog shows an empty string.
                        val errorMessage = (if (errorMsg != null)
                            errorMsg
                        else "")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@ResetPasswordScreen,
                            errorMessage,
                            getString(R.string.close),
                            getString(R.string.close), {
                            }
                        )
                        System.out.print(error)
                        // Enabling the button again lets the user retry after closing the dialog.
                        nextButton.isEnabled = true
                    }
                }
            }
        }
    }

    fun addEmailWatcher() {
        emailText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // This runs on every edit. A match gives the teal colors and an enabled button, and
            // anything else gives the disabled colors and blocks the tap.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val emailPattern = Patterns.EMAIL_ADDRESS
                if (emailPattern.matcher(emailText.text.toString()).matches()) {
                    nextButton.setBackgroundColor(
                        ContextCompat.getColor(
                            this@ResetPasswordScreen,
                            R.color.authentication_teal_color
                        )
                    )
                    nextButton.setTextColor(
                        ContextCompat.getColor(
                            this@ResetPasswordScreen,
                            R.color.white
                        )
                    )
                    nextButton.isEnabled = true
                } else {
                    // Disabling here means the click listener cannot start a token fetch for text
                    // that does not match.
                    nextButton.isEnabled = false
                    nextButton.setBackgroundColor(
                        ContextCompat.getColor(
                            this@ResetPasswordScreen,
                            R.color.disabled_teal_button_background_color
                        )
                    )
                    nextButton.setTextColor(
                        ContextCompat.getColor(
                            this@ResetPasswordScreen,
                            R.color.teal_button_disabled_text_color
                        )
                    )
                }
            }
        })
    }

    @Override
    override fun onBackPressed() {
        val resetPasswordConfirmationScreen =
            Intent(this@ResetPasswordScreen, LoginScreen::class.java)
        resetPasswordConfirmationScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(resetPasswordConfirmationScreen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.authentication_reset_password_screen_activity)

        bindViews()
        addEmailWatcher()
        setClickListeners()

        // This runs after the listeners are set, so the screen is usable while the profile loads
        // behind the loader.
        loadUserProfile()
    }

    fun setClickListeners() {
        backButton.setOnClickListener {
            val resetPasswordConfirmationScreen =
                Intent(this@ResetPasswordScreen, LoginScreen::class.java)
            resetPasswordConfirmationScreen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(resetPasswordConfirmationScreen)
        }

        // Each tap starts a fresh token fetch, and the button is disabled at once to block a
        // second tap.
        nextButton.setOnClickListener {
            fetchAppCheckToken()
        }

        helpButton.setOnClickListener {
            openSupport()
        }
    }

    fun loadUserProfile() {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            // On error the profile is only printed. On success it is stored in the shared session
            // before the Intercom login.
            PelmelixUser.getUserProfile { userProfileResponse, error ->
                LoaderManager.getInstance().dismissLoader()

                if (error != null) {
                    System.out.print(error)
                } else {
                    HopperSession.Session.getInstance().setUserProfile(userProfileResponse)

                    CoroutineScope(Dispatchers.Main).launch {
                        // A null profile field is passed on as null through the safe calls.
                        val builder = UserAttributes.Builder()
                            .withName(userProfileResponse?.name)
                            .withEmail(userProfileResponse?.email)
                            .withUserId(userProfileResponse?.id)
                            .build()

                        val registration = Registration.create().withUserAttributes(builder)
                        // Registering the identified user here means the messenger opened later by
                        // openSupport is tied to this profile.
                        Intercom.client().loginIdentifiedUser(registration)
                    }
                }
            }
        }
    }
}
