/*
 * Runs the two-factor step of sign-in, where the user types a code and the Next button stays
 * disabled until the view model reports that a code is entered. Pressing Next fetches a Play
 * Integrity app-check token, hands it to the view model and calls login. Results come back as
 * LiveData flags that this activity observes to toggle the loader, show error dialogs, or leave
 * for the OTP screen or the main tab screen. A successful login does not navigate directly; it
 * asks the view model for a device check, whose flags choose the destination. At start the user
 * profile is also fetched, stored in the shared session and registered with Intercom.
 */
package com.mellavel.screens.auth.two_factor_auth_screen

import alert.AlertDialogManager
import dialog.DialogType
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.appcheck.AppCheckTokens
import app.appcheck.ResponseListener
import app.auth.LoaderManager
import app.config.ServerConfig
import app.crypto.Base64Cipher
import app.login.LoginViewModel
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.device_auth.OTPScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.jaredrummler.android.device.DeviceName
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

class TwoFactorAuthenticationScreen: BaseActivity() {

    lateinit var authCodeText: EditText
    lateinit var nextButton: Button
    lateinit var backButton: ConstraintLayout
    lateinit var needHelpButton: TextView

    lateinit var viewModel: LoginViewModel

    /**
     * Holds the result of Base64Cipher.encryptBase64String from initViewModel, which is passed to
     * the view model as its user agent. It is empty only until initViewModel runs.
     */
    var encryptedToken: String = ""
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authentication_two_factor_authentication_screen_activity)

        // Views are bound first because the observers reached through initViewModel, the click
        // listeners and the text watcher all touch these fields. The view model must exist before
        // addTextWatcher and fetchUserProfile reference it.
        bindViews()
        initViewModel()
        loadDeviceName()
        bindClickListeners()
        addTextWatcher()
        fetchUserProfile()

    }

    /**
     * Runs each time the screen becomes visible, including when the user comes back from another
     * activity. A previously typed code is cleared in both the field and the view model.
     */
    public override fun onStart() {
        super.onStart()
        authCodeText.setText("")
        viewModel.setCode("")
    }


    fun bindViews() {
        authCodeText = findViewById(R.id.twoFactorAuthAuthCodeEditText)
        nextButton = findViewById(R.id.twoFactorAuthNextButton)
        backButton = findViewById(R.id.twoFactorAuthScreenBackButton)
        needHelpButton = findViewById(R.id.twoFactorAuthHelpButton)
    }

    fun initViewModel() {
        viewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        // The !! turns a null result from encryptBase64String into a NullPointerException during
        // onCreate, so the screen cannot finish opening without this value.
        encryptedToken = Base64Cipher.encryptBase64String(
            ServerConfig.init().title,
            AppConfig.init().decryptJiraKey(this)
        )!!
        viewModel.setUserAgent(encryptedToken)

        // Observers are registered here, inside onCreate, so they exist before any click or
        // keystroke can change view-model state.
        observeViewModel()
    }

    fun observeViewModel() {
        viewModel.getCodeEntered().observe(this) {
            // Each handler is launched onto the main dispatcher rather than run inline, so the UI
            // change is posted and runs after the current LiveData callback returns.
            CoroutineScope(Dispatchers.Main).launch {
                // True gives the button teal with white text and enables it. False disables it
                // first and then applies the muted colours.
                if (it) {
                    nextButton.setBackgroundColor(
                        ContextCompat.getColor(
                            this@TwoFactorAuthenticationScreen, R.color.authentication_teal_color
                        )
                    )
                    nextButton.setTextColor(
                        ContextCompat.getColor(
                            this@TwoFactorAuthenticationScreen, R.color.white
                        )
                    )
                    nextButton.isEnabled = true
                } else {
                    nextButton.isEnabled = false
                    nextButton.setBackgroundColor(
                        ContextCompat.getColor(
                            this@TwoFactorAuthenticationScreen,
                            R.color.disabled_teal_button_background_color
                        )
                    )
                    nextButton.setTextColor(
                        ContextCompat.getColor(
                            this@TwoFactorAuthenticationScreen,
                            R.color.teal_button_disabled_text_color
                        )
                    )
                }
            }
        }

        viewModel.getLoading().observe(this) { isLoading ->
            CoroutineScope(Dispatchers.Main).launch {
                if (isLoading) {
                    LoaderManager.init().showLoader(this@TwoFactorAuthenticationScreen)
                } else {
                    LoaderManager.init().dismissLoader()
                }
            }
        }

        viewModel.getHtmlError().observe(this) { error ->
            CoroutineScope(Dispatchers.Main).launch {
                if (error) {
                    AlertDialogManager.init().show(
                        DialogType.ERROR,
                        this@TwoFactorAuthenticationScreen,
                        getString(R.string.ip_block),
                        getString(R.string.ok),
                        getString(R.string.ok)
                    ) {}
                }
            }
        }

        viewModel.getTwoFactorRequired().observe(this) { code ->
            CoroutineScope(Dispatchers.Main).launch {
                // Only a true value shows the dialog. The user stays on this screen and can edit
                // the code and press Next again.
                if (code) {
                    AlertDialogManager.init().show(
                        DialogType.ERROR,
                        this@TwoFactorAuthenticationScreen,
                        getString(R.string.two_factor_wrong_or_missing),
                        getString(R.string.ok),
                        getString(R.string.ok)
                    ) {}
                }
            }
        }

        // The device-unauthorized and profile-ready flags decide where the flow leaves this
        // screen. Either one being true starts a navigation away from it.
        viewModel.getDeviceUnauthorized().observe(this) {
            if (it) {
                navigateToOtp()
            }
        }

        // A test-account flag requests a fresh app-check token, and its success callback calls
        // login again.
        viewModel.getTestAccount().observe(this) {
            if (it) {
                requestAppCheckToken()
            }
        }

        // onLoginSucceeded only logs an event and asks the view model to check the device.
        // Navigation waits for the profile-ready or device-unauthorized flags.
        viewModel.getLoginSuccess().observe(this) { success ->
            if (success) {
                CoroutineScope(Dispatchers.Main).launch {
                    onLoginSucceeded()
                }
            }
        }

        viewModel.getProfileReady().observe(this) {
            if (it) {
                CoroutineScope(Dispatchers.Main).launch {
                    navigateToMainTab()
                }
            }
        }

        viewModel.getErrorMessage().observe(this) { error ->
            if (error.isNotEmpty() || error.isNotBlank()) {
                // An empty string shows nothing. The four known codes map to fixed strings. Any
                // other text, including whitespace-only text, which already passes isNotEmpty, is
                // shown verbatim as the dialog message.
                when (error) {
                    "UNAUTHORIZED" -> {
                        AlertDialogManager.init().show(
                            DialogType.ERROR,
                            this@TwoFactorAuthenticationScreen,
                            getString(R.string.username_password_incorrect),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {}
                    }

                    "CUSTOM_ERROR"-> {
                        // Unlike the other cases, this one uses a top banner instead of a modal
                        // dialog.
                        TopAlertManager.init().show(
                            MessageType.ERROR,
                            this,
                            getString(R.string.opps_problem)
                        )
                    }

                    "API_LIMIT_EXCEED" -> {
                        AlertDialogManager.init().show(
                            DialogType.ERROR,
                            this@TwoFactorAuthenticationScreen,
                            getString(R.string.ip_block),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {}
                    }

                    "UNKNOWN_ERROR" -> {
                        AlertDialogManager.init().show(
                            DialogType.ERROR,
                            this@TwoFactorAuthenticationScreen,
                            getString(R.string.please_try_again),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {}
                    }

                    else -> {
                        AlertDialogManager.init().show(
                            DialogType.ERROR,
                            this@TwoFactorAuthenticationScreen,
                            error,
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {}
                    }
                }
            }
        }

    }

    fun bindClickListeners() {
        // Next does not call login itself. It first needs an app-check token, and login runs only
        // from that token's success callback.
        nextButton.setOnClickListener {
            requestAppCheckToken()
        }

        backButton.setOnClickListener {
            // finish closes this activity without resetting any view-model state.
            finish()
        }

        needHelpButton.setOnClickListener {
            openIntercomSupport()
        }
    }

    fun addTextWatcher() {
        authCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // do nothing
            }

            // Every change pushes the full current text to the view model and re-evaluates it.
            // That re-check feeds getCodeEntered, which drives the Next button state.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewModel.setCode(p0.toString())
                viewModel.checkCodeEntered()
            }

            override fun afterTextChanged(p0: Editable?) {
                // do nothing
            }
        })
    }

    fun loadDeviceName() {
        // DeviceName is initialised with this context before the request below uses it.
        DeviceName.init(this)
        DeviceName.with(this).request { info, error ->
            val deviceName = "${info.manufacturer}${info.name} (Android)".replace("null", "")
            // Manufacturer and name are joined with no space, then every literal "null" is
            // stripped. For example, manufacturer "Acme" and name "Tab 5" give "AcmeTab 5
            // (Android)". A null manufacturer first yields "nullTab 5 (Android)" and then "Tab 5
            // (Android)".
            viewModel.setDeviceName(deviceName)
        }
    }

    fun requestAppCheckToken() {
        AppCheckTokens.init().fetchTokenWithPlayIntegrity(
            this,
            object: ResponseListener {
                override fun onSuccess(token: String) {
                    // The token is stored before login is called, so the view model already holds
                    // it when login runs.
                    viewModel.setAppCheckToken(token)
                    viewModel.login()
                }

                // On failure the loader is dismissed and login is not attempted. A general error
                // message is shown to the user.
                override fun onFailure(errorMessage: String) {
                    Log.i("appcheckerr", errorMessage)
                    LoaderManager.init().dismissLoader()
                    CoroutineScope(Dispatchers.Main).launch {
                        TopAlertManager.init().show(
                            MessageType.ERROR,
                            this@TwoFactorAuthenticationScreen,
                            getString(R.string.opps_problem)
                        )
                    }
                }
            }
        )
    }

    fun navigateToOtp() {
        val intent = Intent(this, OTPScreen::class.java)
        // REORDER_TO_FRONT brings an existing OTPScreen in this task to the front instead of
        // stacking a new one. This activity stays in the back stack, and onStart clears the code
        // if the user returns.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun openIntercomSupport() {
        // The support event is logged before the Intercom messenger is presented.
        AnalyticsTracker.init().logEvent2("support_selected_two_factor_auth", null)
        val intercomClient = Intercom.client()
        intercomClient.present()
    }

    fun onLoginSucceeded() {
        AnalyticsTracker.init().logEvent2("login_succeeded", null)

        viewModel.checkAuthDevice()
    }

    fun navigateToMainTab() {
        val intent = Intent(this, TabBarMainActivity::class.java)
        // Uses the same reorder flag as navigateToOtp, so an existing main tab activity in the
        // task is reused. This screen is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun fetchUserProfile() {
        // The loader shown here is dismissed inside the profile callback, on both the success and
        // error paths.
        LoaderManager.init().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { result, error ->
                LoaderManager.init().dismissLoader()
                if (error != null) {
                    // On error the profile is neither stored in the session nor registered with
                    // Intercom.
                    System.out.print(error)
                } else {
                    // The profile is stored in the shared session before registration. The
                    // Intercom builder then runs on the main dispatcher. Because result is
                    // nullable, each attribute is read with a safe call.
                    HopperSession.accessor.getInstance().setUserProfile(result)
                    CoroutineScope(Dispatchers.Main).launch {
                        val attributes = UserAttributes.Builder()
                            .withName(result?.name)
                            .withEmail(result?.email)
                            .withUserId(result?.id)
                            .build()
                        val registration = Registration.create().withUserAttributes(attributes)
                        Intercom.client().loginIdentifiedUser(registration)
                    }
                }
            }
        }
    }
}
