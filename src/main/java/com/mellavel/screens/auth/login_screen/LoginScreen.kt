/*
 * Runs the sign-in screen. It binds the layout's views and forwards typed credentials to
 * LoginViewModel. It reacts to the view model's LiveData by styling the login button, showing or
 * hiding the loader, opening the two-factor, OTP or tab screens, or showing errors. A manual login
 * fetches a Firebase App Check token, stores it in the view model, calls login() and then waits
 * for the observers to report the outcome. Google and Facebook sign-in first get a provider access
 * token, then an App Check token, and then call PelmelixAuth.socialLogin directly, handling its
 * callback here. Both paths share the IP-block panel and the loader, and both call
 * viewModel.checkDeviceAuth once they count as succeeded.
 */
package com.mellavel.screens.auth.login_screen

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import alert.AlertDialogManager
import app.ui.alert.TopAlertManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.device_auth.OTPScreen
import com.mellavel.screens.auth.reset_password.reset.ResetPasswordScreen
import com.mellavel.screens.auth.signup.SignupScreen
import com.mellavel.screens.auth.two_factor_auth_screen.TwoFactorAuthenticationScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.appcheck.FirebaseAppCheck
import com.jaredrummler.android.device.DeviceName
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.crypto.Base64Cipher
import pelmelix.android.sdk.PelmelixAuth
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogType
import io.intercom.android.sdk.Intercom
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import app.dialog.CopyHopperAlertDialog as CopyableAlertDialog
import app.config.ServerConfig
import app.ui.message.MessageType
import login.LoginViewModel

/**
 * The activity keeps no saved state of its own. After recreation the views are bound again, and
 * ViewModelProvider hands back the view model kept for this activity.
 */
class LoginScreen : BaseActivity() {
    private lateinit var signupTextButton: TextView
    lateinit var userNameTextCardView: CardView
    lateinit var userNameText: EditText
    lateinit var passwordTextCardView: CardView
    lateinit var passwordText: EditText
    lateinit var loginScreenErrorText: TextView
    lateinit var loginButton: MaterialButton
    lateinit var forgotPasswordButton: TextView
    lateinit var googleButton: MaterialCardView
    lateinit var facebookButton: MaterialCardView
    lateinit var ipBlockView: ConstraintLayout
    lateinit var ipBlockCloseButton: ImageView
    lateinit var supportButton: ImageView
    lateinit var viewModel: LoginViewModel
    /**
     * Tracks whether the password shows as plain text. It starts false, which matches the lock and
     * active-eye icons set in onCreate.
     */
    var passwordVisible: Boolean = false
    /**
     * Set once a forbidden response has triggered its single automatic retry. It is cleared by a
     * press of the login button and again after a second forbidden response.
     */
    private var forbiddenRetried: Boolean = false
    /**
     * Provider name passed as the type to socialLogin. It is set to "google" or "facebook" just
     * before that provider's sign-in starts and is read back when the token arrives.
     */
    var authMethod: String = "";
    /**
     * Holds the Facebook access token after a successful Facebook login. The Google path passes
     * its token directly and leaves this field untouched.
     */
    var socialAccessToken: String = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_screen_activity)
        // Views must be bound first, because the observers registered in initViewModel and the
        // listeners set up below all use them.
        bindViews()
        initViewModel()
        // The device name arrives later through a callback. Until that callback runs, the view
        // model keeps whatever device name it held before.
        requestDeviceName()
        setupSignupText()
        hideIpBlockAndSupport()
        // Sets the lock icon at the start and the eye icon at the end. setupPasswordListeners
        // reads the width of this end drawable, so it must exist before the first touch.
        passwordText.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_password_lock_icon, 0, R.drawable.ic_password_toggle_eye_icon_active, 0)
        setupPasswordListeners()
        setupListeners()
    }

    override fun onStart() {
        super.onStart()
        // Clears both fields each time the screen becomes visible, including on return from the
        // signup, reset, OTP or two-factor screens. The view model values are reset to match.
        userNameText.setText("");viewModel.setUserName("")
        passwordText.setText("");viewModel.setPassword("")
    }

    /**
     * The body is empty, so the back button does not leave this screen.
     */
    override fun onBackPressed() { }

    private fun bindViews() {
        signupTextButton = findViewById(R.id.loginScreenSignupText)
        userNameTextCardView = findViewById(R.id.loginScreenUsernameCardView)
        userNameText = findViewById(R.id.loginScreenUsernameEditText)
        passwordTextCardView = findViewById(R.id.loginScreenPasswordCardView)
        passwordText = findViewById(R.id.loginScreenPasswordEditText)
        loginScreenErrorText = findViewById(R.id.loginScreenErrorText)
        loginButton = findViewById(R.id.loginButton)
        forgotPasswordButton = findViewById(R.id.loginScreenForgotPasswordButton)
        googleButton = findViewById(R.id.loginWithGoogleButton)
        facebookButton = findViewById(R.id.loginWithFacebookButton)
        ipBlockView = findViewById(R.id.loginScreenIpBlockView)
        ipBlockCloseButton = findViewById(R.id.ipBlockCloseButton)
        supportButton = findViewById(R.id.loginSupportButton)
    }

    private fun initViewModel() {
        // ViewModelProvider scopes the view model to this activity, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        observeViewModel()
    }

    private fun observeViewModel() {
        // The button's colours and enabled state follow the can-submit value. The text watchers
        // recompute that value on every edit through updateCanSubmit.
        viewModel.getCanSubmitData().observe(this, Observer {isButtonEnabled ->
            CoroutineScope(Dispatchers.Main).launch {
                if(isButtonEnabled) {
                    loginButton.setBackgroundColor(ContextCompat.getColor(this@LoginScreen, R.color.authentication_teal_color))
                    loginButton.setTextColor(ContextCompat.getColor(this@LoginScreen, R.color.white))
                    loginButton.isEnabled = true
                }else {
                    loginButton.isEnabled = false
                    loginButton.setBackgroundColor(ContextCompat.getColor(this@LoginScreen, R.color.disabled_teal_button_background_color))
                    loginButton.setTextColor(ContextCompat.getColor(this@LoginScreen, R.color.teal_button_disabled_text_color))
                }
            }
        })
        viewModel.getLoadingData().observe(this, Observer {isLoaderShowing ->
            CoroutineScope(Dispatchers.Main).launch {
                if(isLoaderShowing) {
                    LoaderManager.getInstance().showLoader(this@LoginScreen)
                }else {
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        })
        // A true value from the remember-me LiveData shows the IP-block panel and the support
        // button. A false value hides both.
        viewModel.getRememberMeData().observe(this, Observer {isUserIpBlocked ->
            CoroutineScope(Dispatchers.Main).launch {
                if(isUserIpBlocked) {
                    showIpBlock()
                }else {
                    hideIpBlockAndSupport()
                }
            }
        })
        viewModel.getTwoFactorRequiredData().observe(this, Observer {isTwoFactorRequired->
            if(isTwoFactorRequired) {
                openTwoFactor()
            }
        })
        viewModel.getDeviceUnauthorizedData().observe(this, Observer {isDeviceUnauthorized->
            if(isDeviceUnauthorized) {
                openOtp()
            }
        })
        // A true value starts one new login attempt through onLoginClicked, including a fresh App
        // Check token request. A second true value in a row shows an error instead.
        viewModel.getEndpointForbiddenData().observe(this, Observer {isForbidden->
            if(isForbidden) {
                if (!forbiddenRetried) {
                    forbiddenRetried = true
                    // Retry the login
                    onLoginClicked()
                } else {
                    forbiddenRetried = false
                    TopAlertManager.getInstance().show(MessageType.ERROR, this,
                        getString(R.string.please_try_again)
                    )
                }
            }
        })
        // A true value from the IP-error LiveData is handled here as a successful manual login. It
        // logs the analytics event and asks the view model to check device authorisation.
        viewModel.getIpErrorData().observe(this, Observer {isLoggedIn ->
            if(isLoggedIn) {
                CoroutineScope(Dispatchers.Main).launch {
                    onManualLoginSucceeded()
                }
            }
        })
        // Opening the tab screen uses the flag described in openSignup. This activity is not
        // finished, so it stays in the back stack.
        viewModel.getLoggedInData().observe(this, Observer {isLoggedIn ->
            if(isLoggedIn) {
                CoroutineScope(Dispatchers.Main).launch {
                    openTabBar()
                }
            }
        })
        viewModel.getErrorMessageData().observe(this, Observer { error ->
            if (error.isNotEmpty() || error.isNotBlank()) {
                // Three fixed codes open a dialog with a localized message, and CUSTOM_ERROR uses
                // the top banner instead. Any other string is shown as the dialog text itself,
                // unchanged.
                when (error) {
                    "API_LIMIT_EXCEED" -> {
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR, this,
                            getString(R.string.exceed_attempts),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { result -> }
                    }
                    "UNAUTHORIZED" -> {
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR, this,
                            getString(R.string.username_password_incorrect),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { result -> }
                    }
                    "UNKNOWN_ERROR" -> {
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR, this,
                            getString(R.string.please_try_again),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { result -> }
                    }
                    "CUSTOM_ERROR" -> {
                        TopAlertManager.getInstance().show(MessageType.ERROR, this,
                            getString(R.string.please_try_again)
                        );
                    }
                    else -> {
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR, this, error,
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { result -> }
                    }
                }
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPasswordListeners() {
        passwordText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && event.rawX >= passwordText.right - passwordText.compoundDrawables[2].bounds.width()) {
                if (passwordVisible) {
                    passwordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password_lock_icon,
                        0,
                        R.drawable.ic_password_toggle_eye_icon_active,
                        0)
                    // Restoring PasswordTransformationMethod masks the text again. The active eye
                    // icon marks the hidden state.
                    passwordText.transformationMethod = PasswordTransformationMethod()
                    passwordVisible = false
                } else {
                    passwordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password_lock_icon,
                        0,
                        R.drawable.ic_password_toggle_eye_icon_inactive,
                        0)
                    // A null transformation method shows the characters as typed. The inactive eye
                    // icon marks the visible state.
                    passwordText.transformationMethod = null
                    passwordVisible = true
                }
                // Returning true consumes the icon tap, so the EditText's own touch handling does
                // not receive it. Every other touch returns false and goes through normally.
                true
            } else {
                false
            }
        }
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change pushes the whole current text to the view model and then recomputes
                // whether the login button may be enabled.
                viewModel.setPassword(s.toString())
                viewModel.updateCanSubmit()
            }
        })
        userNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.setUserName(s.toString())
                viewModel.updateCanSubmit()
            }
        })
    }

    /**
     * Common entry point of both social paths. It clears the IP panel, shows the loader and asks
     * for an App Check token without forcing a refresh. The loader is later dismissed by whichever
     * success, failure or cancel branch runs.
     */
    private fun loginWithAppCheck(type: String, accessToken: String, authorizationCode: String?){
        hideIpBlockAndSupport()
        LoaderManager.getInstance().showLoader(this@LoginScreen)
        Base64Cipher.encryptBase64String(accessToken, AppConfig.getInstance().decryptBitriseKey(this))
        var factory = FirebaseAppCheck.getInstance()
        // With forceRefresh set to false, App Check may return a token it has cached instead of
        // fetching a new one.
        factory.getAppCheckToken(false)
            .addOnSuccessListener { result ->
                loginWithSocialToken(type, accessToken, authorizationCode, result.token)
            }
            .addOnFailureListener {
                onAppCheckFailure(it)
            }
            .addOnCanceledListener {
                onAppCheckCanceled()
            }
    }

    private fun loginWithSocialToken(type: String, accessToken: String, authorizationCode: String?, appCheckToken: String) {
        // The provider token is sent twice: once as it is, and once encrypted with the key from
        // AppConfig.
        val crypted = Base64Cipher.encryptBase64String(accessToken, AppConfig.getInstance().decryptBitriseKey(this))
        // Facebook passes null and Google passes an empty string, so both paths reach socialLogin
        // with an empty code.
        var authCode = authorizationCode ?: ""
        // The network call runs on the IO dispatcher. Its callback switches back to Main because
        // it touches views and shows alerts.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixAuth.socialLogin(
                type,
                accessToken,
                authCode,
                crypted,
                appCheckToken,
                viewModel.getDeviceNameValue(),
                { loggedIn: String?, error: HopperAPIError? ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (error != null) {
                            System.out.print(error)
                            // The match is case-insensitive on any substring, so a message
                            // containing "ip" or "html" anywhere opens the IP-block panel. Other
                            // errors show a generic message.
                            if ((error.errMessage ?: "").lowercase(Locale.ROOT).contains("ip")) {
                                showIpBlock()
                            } else if ((error.errMessage ?: "").lowercase(Locale.ROOT).contains("html")) {
                                showIpBlock()
                            } else {
                                TopAlertManager.getInstance().show(MessageType.ERROR, this@LoginScreen,
                                    getString(R.string.please_try_again)
                                )
                            }
                        } else {
                            // A null error counts as success, whatever value loggedIn carries.
                            onSocialLoginSucceeded()
                        }
                        // Runs after either branch, so the loader shown in loginWithAppCheck is
                        // closed once the callback arrives.
                        LoaderManager.getInstance().dismissLoader()
                    }
                },
            )
        }
    }

    /**
     * Mirrors onManualLoginSucceeded but tags the analytics event as Social. Device authorisation
     * is then checked through the view model.
     */
    private fun onSocialLoginSucceeded() {
        AnalyticsTracker.getInstance().logEvent("login_succeeded", mapOf("Method" to "Social"))
        viewModel.checkDeviceAuth()
    }

    private fun showIpBlock() {
        ipBlockView.visibility = View.VISIBLE
        supportButton.visibility = View.VISIBLE
    }

    private fun hideIpBlockAndSupport() {
        // Also sets the view model's remember-me value to false. That is the same value whose
        // LiveData shows or hides this panel in observeViewModel.
        viewModel.setRememberMe(false)
        ipBlockView.visibility = View.GONE
        supportButton.visibility = View.GONE
    }

    private fun closeIpBlock() {
        hideIpBlockAndSupport()
    }

    private fun openSupport() {
        // Opens the Intercom messenger over this screen.
        Intercom.client().present()
    }

    private fun setupListeners() {
        forgotPasswordButton.setOnClickListener {
            openResetPassword()
        }
        signupTextButton.setOnClickListener {
            openSignup()
        }

        loginButton.setOnClickListener {
            // Clearing the flag gives each press its own single automatic retry on a forbidden
            // response. The retry calls onLoginClicked directly, so the flag stays set during it.
            forbiddenRetried = false
            onLoginClicked()
        }
        facebookButton.setOnClickListener {
            loginWithFacebook()
        }
        googleButton.setOnClickListener {
            loginWithGoogle()
        }
        supportButton.setOnClickListener {
            openSupport()
        }
        ipBlockCloseButton.setOnClickListener {
            closeIpBlock()
        }
    }

    private fun onLoginClicked() {
        hideIpBlockAndSupport()
        ServerConfig.getInstance().title = viewModel.getUserNameValue()
        ServerConfig.getInstance().subtitle = viewModel.getPasswordValue()
        // The user name is encrypted with the key from AppConfig and stored as the user agent. The
        // !! throws here if the cipher returns null, before the loader is shown.
        val userAgent = Base64Cipher.encryptBase64String(viewModel.getUserNameValue(), AppConfig.getInstance().decryptBitriseKey(this))
        viewModel.setUserAgent(userAgent!!)
        // The loader is hidden again by the loading observer or by the App Check failure or cancel
        // handlers.
        LoaderManager.getInstance().showLoader(this@LoginScreen)

        var factory = FirebaseAppCheck.getInstance()
        factory.getAppCheckToken(false)
            .addOnSuccessListener { result ->
                viewModel.setAppCheckToken(result.token)
                // The token is stored before login() is called, so the request that login() starts
                // can read it. The outcome comes back through the LiveData observers.
                viewModel.login()
            }
            .addOnFailureListener {
                onAppCheckFailure(it)
            }
            .addOnCanceledListener {
                onAppCheckCanceled()
            }
    }

    private fun onAppCheckFailure(it: Exception) {
        Log.i("appcheckerr", "Unable to retrieve App Check token: $it")
        // The exception text is shown in a copyable dialog, so the user can copy the error
        // message.
        CopyableAlertDialog.getInstance().showDialog(this@LoginScreen, "Unable to retrieve App Check token: $it")
        LoaderManager.getInstance().dismissLoader()
    }

    private fun onAppCheckCanceled() {
        // A cancelled token request only logs and hides the loader. No message is shown to the
        // user.
        Log.i("appcheckerr", "Unable to retrieve App Check token.")
        LoaderManager.getInstance().dismissLoader()
    }

    private fun onManualLoginSucceeded() {
        AnalyticsTracker.getInstance().logEvent("login_succeeded", mapOf("Method" to "Manual"))
        viewModel.checkDeviceAuth()
    }

    private fun openSignup() {
        val intent = Intent(this, SignupScreen::class.java)
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity to the
        // front instead of creating a new one. The other open methods below use the same flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    private fun openOtp() {
        val intent = Intent(this, OTPScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    private fun openResetPassword() {
        val intent = Intent(this, ResetPasswordScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    private fun openTwoFactor() {
        val intent = Intent(this, TwoFactorAuthenticationScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    private fun openTabBar() {
        val intent = Intent(this, TabBarMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    private fun requestDeviceName() {
        // DeviceName.init is called before the request is made.
        DeviceName.init(this)
        DeviceName.with(this).request { info, error ->
            var manufacturer = info.manufacturer
            var name = info.getName()
            // Missing parts print as "null", which replace then removes. For example, manufacturer
            // "Acme" and name "X1" give "AcmeX1 (Android)", and a null name gives "Acme
            // (Android)". Any "null" inside a real name is removed too.
            val deviceNameStringValue = "$manufacturer$name (Android)".replace("null", "")
            viewModel.setDeviceName(deviceNameStringValue)
        }
    }

    private fun setupSignupText() {
        val label = getString(R.string.dont_have_an_account)
        val signup = getString(R.string.signup)
        val coloredSignup = "<font color='#00B2C8'>$signup</font>" // cyan
        val fullText = "$label $coloredSignup"
        // FROM_HTML_MODE_COMPACT renders the font tag, so only the signup word is coloured and the
        // label stays plain.
        signupTextButton.text = Html.fromHtml(fullText, Html.FROM_HTML_MODE_COMPACT)
    }

    private fun loginWithGoogle() {
        authMethod = "google";
        // Requests an ID token and a server auth code for the web client id, plus the email. Only
        // the account object from the result is used later.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_client_id_web_client))
            .requestServerAuthCode(getString(R.string.google_client_id_web_client))
            .requestEmail()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        // The result comes back in onActivityResult under this same request code.
        startActivityForResult(signInIntent, LoginScreenConstants.REQUEST_CODE)
    }

    private fun loginWithFacebook() {
        authMethod = "facebook";
        // Each tap creates a new CallbackManager and registers a new callback on the shared
        // LoginManager.
        val callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logInWithReadPermissions(this, callbackManager, setOf("public_profile", "email"))
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                socialAccessToken = result.accessToken.token
                // The token is saved in the field and then passed on with a null authorization
                // code.
                loginWithAppCheck(authMethod, socialAccessToken, null)
            }
            override fun onCancel() {
                // No loader has been shown yet on this path, so there is nothing to dismiss here.
                Toast.makeText(this@LoginScreen, "Facebook login cancelled", Toast.LENGTH_SHORT).show()
            }
            override fun onError(error: FacebookException) {
                Toast.makeText(this@LoginScreen, "Facebook login failed: $error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LoginScreenConstants.REQUEST_CODE) { // Same request code you used above
            // getSignedInAccountFromIntent wraps the outcome in a Task. A failed sign-in surfaces
            // as an ApiException when the result is read.
            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data))
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException for a failed sign-in, which sends control to the catch
            // block below.
            val account = completedTask.getResult(ApiException::class.java)
            val token = account.account;
            // If the account carries no Account object, nothing further happens and no message is
            // shown.
            if(token !== null){
                // GoogleAuthUtil.getToken blocks while it fetches the token, so it runs on the IO
                // dispatcher.
                CoroutineScope(Dispatchers.IO).launch {
                    val scopes = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";
                    val accessToken = try {
                        GoogleAuthUtil.getToken(this@LoginScreen, token, scopes)
                    } catch (e: Exception) {
                        Log.i("errorGoogle", e.toString())
                        CoroutineScope(Dispatchers.Main).launch {
                            Toast.makeText(this@LoginScreen, "Google login failed: $e", Toast.LENGTH_SHORT).show()
                        }
                        // This return ends only this coroutine, so loginWithAppCheck is not
                        // reached after a failed token fetch.
                        return@launch
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        // Switches to Main because loginWithAppCheck updates views and shows the
                        // loader.
                        loginWithAppCheck(authMethod, accessToken, "");
                    }
                }
            }
        } catch (e: ApiException) {
            // Sign-in failed, handle the error.
            Log.i("errorGoogle", "signInResult:failed code=" + e.statusCode + ", message=" + e.message)
            e.printStackTrace()
            // Only the sign-in failure is toasted here. No loader has been shown on this path yet.
            Toast.makeText(this, "Google login failed: $e", Toast.LENGTH_SHORT).show()
        }
    }
}
