/*
 * Runs the sign-up screen. It binds the form, keeps the create button enabled only while username,
 * email, password and the terms checkbox pass validation, and registers through PelmelixUser after
 * fetching a Firebase App Check token. The Facebook and Google buttons instead get a provider
 * token and their own App Check token, then call PelmelixAuth.socialLogin. On success they run the
 * device check, which opens OTPScreen or loads the profile and opens TabBarMainActivity. Network
 * calls run on Dispatchers.IO, and every result moves back to Dispatchers.Main before views are
 * touched, while LoaderManager's shared loader spans these steps.
 */
package com.mellavel.screens.auth.signup

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.crypto.Base64Cipher
import app.dialog.CopyHopperAlertDialog as SimpleAlertDialog
import dialog.DialogType
import app.ui.alert.TopAlertManager
import app.ui.message.MessageType
import app.ui.utils.PasswordValidator
import alert.AlertDialogManager

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.device_auth.OTPScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jaredrummler.android.device.DeviceName

import pelmelix.android.sdk.PelmelixAuth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixUser
import unnamed.HopperError

/**
 * Field and checkbox state lives in the fields below and is re-read on each check, so validity is
 * never cached. Every view field is lateinit and is assigned only in bindViews.
 */
class SignupScreen : BaseActivity() {
    lateinit var  userNameCardView :MaterialCardView
    lateinit var  emailCardView     :MaterialCardView
    lateinit var  passwordCardView  :MaterialCardView
    lateinit var  userName  :EditText
    lateinit var  eMail     :EditText
    lateinit var  password  : EditText
    lateinit var  userNameIcon      :ImageView
    lateinit var  emailIcon         :ImageView
    lateinit var  passwordIcon      :ImageView
    lateinit var  termsOfServiceButton  :ConstraintLayout
    lateinit var  newsLetterButton  :ConstraintLayout
    lateinit var  termsImg:ImageView
    lateinit var  newsLetterImg    : ImageView
    lateinit var  termsText   :TextView
    lateinit var  loginTextButton : TextView
    lateinit var  userNameErr    :TextView
    lateinit var  emailErr   :TextView
    lateinit var  passwordErr : TextView
    lateinit var  facebookButton : MaterialCardView
    lateinit var  googleButton : MaterialCardView
    var retryCount: Int = 0
    /**
     * Mirrors the terms checkbox image. It is one of the inputs updateCreateButtonState requires,
     * so the create button stays disabled while it is false.
     */
    var termsAccepted: Boolean = false
    /**
     * Mirrors the newsletter checkbox image. It is read only when registerUser is called and has
     * no effect on button state.
     */
    var newsletterChecked: Boolean = false
    lateinit var  createButton: MaterialButton
    /**
     * Starts empty and is filled asynchronously by requestDeviceName. A social login that finishes
     * before the lookup returns sends an empty device title.
     */
    var deviceName: String = ""
    /**
     * Holds the last Facebook access token received in onSuccess. The Google path passes its token
     * directly instead of storing it here.
     */
    var accessToken: String = ""
    /**
     * Set by loginWithFacebook or loginWithGoogle and read later inside their callbacks. The value
     * used is always whichever provider was started last.
     */
    var loginProvider: String = ""

    /**
     * Order matters: bindViews must run first, because every later step reads lateinit views and
     * would throw UninitializedPropertyAccessException before assignment. The device-name lookup
     * starts early so it has time to complete before a social login needs it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authentication_signup_screen_activity)
        bindViews()
        requestDeviceName()
        setupLinks()
        setupClickListeners()
        addTextWatchers()
    }

    //AppCheck implementation for signup
    fun requestAppCheckForSignup(){
        // The loader is shown before the token request. The failure and cancel listeners dismiss
        // it; on success it stays up and registerAccount dismisses it.
        LoaderManager.getInstance().showLoader(this)
        val appCheck = FirebaseAppCheck.getInstance()
        // Passing false lets Firebase return a cached token while it is still valid instead of
        // forcing a network refresh. Each listener below runs on the main thread, so
        // registerAccount can read views directly.
        appCheck.getAppCheckToken(false)
            .addOnSuccessListener { token -> registerAccount(token.token)
            }
            .addOnFailureListener { err ->
                Log.i("appcheckerr", "Unable to retrieve App Check token: $err")
                // The raw error text is shown to the user. Dismissing the loader leaves the form
                // usable, so tapping create again retries the whole token request.
                SimpleAlertDialog.getInstance().showDialog(this, "Unable to retrieve App Check token: $err")
                LoaderManager.getInstance().dismissLoader()
            }
            .addOnCanceledListener {
                Log.i("appcheckerr", "Unable to retrieve App Check token.")
                LoaderManager.getInstance().dismissLoader()
            }
    }

    /**
     * Assigns every lateinit view field in one place. The username input filter is installed here,
     * so it applies from the first keystroke.
     */
    fun bindViews() {
        userNameCardView = findViewById(R.id.signupScreenUsernameCardView)
        emailCardView = findViewById(R.id.signupScreenEmailCardView)
        passwordCardView = findViewById(R.id.signupScreenPasswordCardView)
        userName = findViewById(R.id.signupScreenUsernameEditText)
        eMail = findViewById(R.id.signupScreenEmailEditText)
        password = findViewById(R.id.signupScreenPasswordEditText)
        userNameIcon = findViewById(R.id.signupUserNameIcon)
        emailIcon = findViewById(R.id.signupScreenEmailIcon)
        passwordIcon = findViewById(R.id.signupScreenPasswordIcon)
        termsOfServiceButton = findViewById(R.id.signupScreenTermsOfServiceImageButton)
        newsLetterButton = findViewById(R.id.signupScreenNewsletterImageButton)
        termsImg = findViewById(R.id.signupScreenTermsOfServiceCheckBox)
        newsLetterImg = findViewById(R.id.signupScreenNewsletterCheckBox)
        termsText = findViewById(R.id.signupScreenTermsOfServiceText)
        userNameErr = findViewById(R.id.signupScreenUsernameErrorText)
        emailErr = findViewById(R.id.signupScreenEmailErrorText)
        passwordErr = findViewById(R.id.signupScreenPasswordErrorText)
        loginTextButton = findViewById(R.id.signupScreenLoginText)
        createButton = findViewById(R.id.signupScreenCreateAccountButton)
        facebookButton = findViewById(R.id.signupWithFacebookButton)
        googleButton = findViewById(R.id.signupWithGoogleButton)

        // Allow only letters, digits, '_' and '-' in the username
        val alphanumericFilter = InputFilter { source, start, end, _, _, _ ->
           for (i in start until end) {
                // Each character of the inserted chunk is tested. Only letters, digits, underscore
                // and hyphen pass, and Character.isLetterOrDigit also accepts non-Latin letters
                // and digits.
                if (!Character.isLetterOrDigit(source[i]) && source[i].toString() != "_" && source[i].toString() != "-") {
                    // Returning an empty string drops the whole inserted chunk, not just the bad
                    // character. Typing "john_doe-1" key by key passes, but pasting "john.doe"
                    // inserts nothing at all.
                    return@InputFilter ""
                }
            }
            // Returning null tells the framework to keep the source text unchanged.
            null
        }

        // Assigning a new array replaces any filters set in the layout, such as a maximum length,
        // so this filter is the only one on the field.
        userName.filters = arrayOf(alphanumericFilter)
    }

    fun setupClickListeners() {
        termsOfServiceButton.setOnClickListener {
            toggleTermsAccepted()
        }

        newsLetterButton.setOnClickListener {
            toggleNewsletter()
        }

        termsText.setOnClickListener {
            openTermsOfService()
        }

        // A disabled button receives no clicks, so this only runs after updateCreateButtonState
        // has accepted all fields and the terms checkbox.
        createButton.setOnClickListener {
            // request an App Check token, then register the account
            requestAppCheckForSignup()
        }

        facebookButton.setOnClickListener {
            loginWithFacebook()
        }

        googleButton.setOnClickListener {
            loginWithGoogle()
        }
    }

    /**
     * Each watcher clears every field's error style before any change and re-evaluates the create
     * button after it. As a result, a server error shown under one field disappears as soon as the
     * user edits any field.
     */
    fun addTextWatchers() {
        userName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                resetFieldStyles()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCreateButtonState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        eMail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                resetFieldStyles()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCreateButtonState()
            }

            override fun afterTextChanged(s: Editable?) {
                // Trimming here keeps leading and trailing spaces out of the field itself, not
                // just out of the value sent.
                val text = s.toString().trim()
                if (s.toString() != text) {
                    // setText re-enters this same watcher. On the second pass the text already
                    // equals its trimmed form, so the branch is skipped and the recursion ends
                    // after one extra round. The reset and button check also run again.
                    eMail.setText(text)
                    // Without this, setText would move the cursor to the start. It is placed at
                    // the end of the trimmed text instead.
                    eMail.setSelection(text.length)
                }
            }
        })

        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                resetFieldStyles()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCreateButtonState()

                // Show inline validation error as user types
                val password = s.toString()
                // An empty password shows no inline error. Because beforeTextChanged has just
                // cleared all error styles, the message also vanishes on the first keystroke that
                // makes the password valid.
                if (password.isNotEmpty()) {
                    val validation = PasswordValidator.validate(password)
                    if (!validation.isValid) {
                        showFieldError("password", validation.message ?: "Invalid password")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun setupSignInLink() {
        val loginText = getString(R.string.dont_have_an_account)
        val signInText = getString(R.string.login)

        // fromHtml turns the font tag into a colored span, so only the sign-in word takes the
        // accent color while the rest keeps the TextView's own color.
        val fullText = "$loginText <font color='#00B2C8'>$signInText</font>"
        loginTextButton.text = Html.fromHtml(fullText, Html.FROM_HTML_MODE_COMPACT)
    }

    fun setupTermsLink() {
        val iAggre = getString(R.string.i_agree_crypto)
        val termsOfService = getString(R.string.terms_of_service)

        val fullText = "$iAggre <font color='#00B2C8'>$termsOfService</font>"
        // The whole termsText view is clickable through setupClickListeners, not just the colored
        // words.
        termsText.text = Html.fromHtml(fullText, Html.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Flips the flag and the checkbox image together. Both branches re-run the button check,
     * because acceptance is required for the button to be enabled.
     */
    fun toggleTermsAccepted() {
    if (termsAccepted) {
        termsImg.setImageResource(R.drawable.ic_empty_checkbox_icon)
        termsAccepted = false
        updateCreateButtonState()
    } else  {
        termsImg.setImageResource(R.drawable.ic_selected_checkbox_icon)
        termsAccepted = true
        updateCreateButtonState()
    }
}

    /**
     * No button re-check is needed here, since the newsletter choice is not part of form validity.
     */
    fun toggleNewsletter() {
        if (newsletterChecked) {
            newsLetterImg.setImageResource(R.drawable.ic_empty_checkbox_icon)
            newsletterChecked = false
        } else  {
            newsLetterImg.setImageResource(R.drawable.ic_selected_checkbox_icon)
            newsletterChecked = true
        }

    }

    fun updateCreateButtonState() {
        val username = userName.text.toString()
        val email = eMail.text.toString().trim()
        val password = this.password.text.toString()
        val emailValidate = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        // The isNotEmpty check short-circuits, so PasswordValidator never sees an empty string
        // here.
        val passwordValidate = password.isNotEmpty() && PasswordValidator.validate(password).isValid

        val isValid = username.isNotEmpty() && 
                     email.isNotEmpty() && 
                     emailValidate &&
                     passwordValidate &&
                     termsAccepted

        if (isValid) {
            enableCreateButton()
        } else {
            disableCreateButton()
        }
    }

    fun disableCreateButton() {
        createButton.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_teal_button_background_color))
        createButton.setTextColor(ContextCompat.getColor(this, R.color.teal_button_disabled_text_color))
        // The colors and the enabled flag always change together, so the look of the button
        // matches whether it takes clicks.
        createButton.isEnabled = false
    }

    fun enableCreateButton() {
        createButton.setBackgroundColor(ContextCompat.getColor(this, R.color.authentication_teal_color))
        createButton.setTextColor(ContextCompat.getColor(this, R.color.white))
        createButton.isEnabled = true
    }

    /**
     * The lookup is asynchronous, and deviceName keeps its empty default until the callback fires.
     */
    fun requestDeviceName(){
        DeviceName.init(this)
        DeviceName.with(this).request(DeviceName.Callback { info, error ->
            val manufacturer = info.manufacturer
            val name = info.getName()
             // String templates render a null part as the text "null", and the replace strips it.
             // For example, a null manufacturer with name "Pixel 7" gives "Pixel 7 (Android)",
             // while "Acme" and "Phone" join with no space as "AcmePhone (Android)".
             deviceName = "${manufacturer}${name} (Android)".replace("null", "")
        })
    }

    /**
     * Reached only from the App Check success listener, with the loader already showing. Every
     * exit path must dismiss it: the early password return, the empty-field branch and the API
     * callback.
     */
    fun registerAccount(appCheckToken :String){

        // read the required fields
        val username = userName.text.toString()
        val email = eMail.text.toString().trim()
        val password = this.password.text.toString()

        // Only proceed if all fields are valid (basic check: non-empty)
        if (username != "" && email != "" && password != "") {
            
            // Validate password strength before API call
            val passwordValidation = PasswordValidator.validate(password)
            // The password is validated again here because the token request is asynchronous. This
            // keeps a weak password from reaching the API even if the button state is stale.
            if (!passwordValidation.isValid) {
                showFieldError("password", passwordValidation.message ?: "Invalid password")
                LoaderManager.getInstance().dismissLoader()
                return
            }
            
            // The value sent as the user agent is built from the username and the key AppConfig
            // supplies. registerSocialAccount applies the same helper to the access token.
            val userAgent = Base64Cipher.encryptBase64String(
                username, AppConfig.getInstance().decryptBitriseKey(this)
            )

            // Show loader while waiting for API response
            LoaderManager.getInstance().showLoader(this)

            // The API call runs on an IO coroutine. Its callback hops back to Main below because
            // views and dialogs may only be touched on the UI thread.
            CoroutineScope(Dispatchers.IO).launch {
                // Arguments are positional, and the username fills both the first and third slots.
                PelmelixUser.registerUser(
                    username,
                    email,
                    username,
                    newsletterChecked,
                    password,
                    userAgent,
                    appCheckToken
                ) { res, err ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // Dismiss loader as soon as the API callback arrives
                        LoaderManager.getInstance().dismissLoader()

                        // Error codes other than 4001 to 4006 show a generic message under the
                        // email field.
                        if (err != null) {
                            // API error: show inline errors under fields
                            when (err.code) {
                                // Codes 4001 and 4005 use the "unknown" style, which outlines all
                                // three fields and writes its own fixed text under the password
                                // instead of the message passed.
                                4001 -> showFieldError("unknown", getString(R.string.error_4001))
                                4002 -> showFieldError("username", getString(R.string.error_4002))
                                // Both the username and email fields are outlined, but the message
                                // appears only under the email field.
                                4003 -> showFieldError("username|email", getString(R.string.error_4003))
                                4004 -> showFieldError("password", getString(R.string.error_4004))
                                4005 -> showFieldError("unknown", getString(R.string.error_4005))
                                4006 -> showFieldError("email", getString(R.string.error_4006))
                                else -> showFieldError("email", getString(R.string.unkown_err_occured))
                            }
                        } else {
                            // Success: show alert and go back; a response code is shown as a field error
                            if (res?.code == null) {
                                // Registration counts as successful only when there is no error
                                // and the response carries no code. The dialog's callback logs the
                                // event and then hands control to the inherited onBackPressed.
                                AlertDialogManager.getInstance().show(
                                    type = DialogType.SUCCESS,
                                    context = this@SignupScreen,
                                    title = getString(R.string.success_register),
                                    buttonText = getString(R.string.ok),
                                    callback = {
                                        AnalyticsTracker.getInstance().logEvent("signup_succeeded", null)
                                        print("Sign-up successfully")
                                        super.onBackPressed()
                                    }
                                )
                            }else{
                                // This mapping mirrors the error branch above, so a code produces
                                // the same field styling whether it comes back as an error or
                                // inside the response.
                                when (res.code) {
                                    4001 -> showFieldError("unknown", getString(R.string.error_4001))
                                    4002 -> showFieldError("username", getString(R.string.error_4002))
                                    4003 -> showFieldError("username|email", getString(R.string.error_4003))
                                    4004 -> showFieldError("password", getString(R.string.error_4004))
                                    4005 -> showFieldError("unknown", getString(R.string.error_4005))
                                    4006 -> showFieldError("email", getString(R.string.error_4006))
                                    else -> {
                                        showFieldError("email", getString(R.string.unkown_err_occured))
                                    }
                                }
                            }

                        }
                    }
                }
            }
        } else {
            // Reached when any field is empty. The loader shown by requestAppCheckForSignup is
            // dismissed so the screen does not stay blocked.
            LoaderManager.getInstance().dismissLoader()
        }
    }

    /**
     * Shared completion step for both social providers. It logs the login with the Social method,
     * then hands off to the device check.
     */
    fun OnLoginSucceeded(){
        AnalyticsTracker.getInstance().logEvent(
            "login_succeeded",
            mapOf(
                "Method" to "Social"
        )
        )
        authenticateDevice()
    }

    fun loginWithFacebook() {
        loginProvider = "facebook"
        // A new CallbackManager is created on each tap and used by both the login request and the
        // callback registration below.
        val callbackManager = CallbackManager.Factory.create()

      // Starts the Facebook login flow and requests the public profile and email permissions.
      LoginManager.getInstance().logInWithReadPermissions(
        this , 
            callbackManager,
            setOf("public_profile", "email"),
          )

        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                Log.d("facebook", "Facebook access token received")
                accessToken = result.accessToken.token

                // A null profile id is turned into an empty string by registerSocialAccount before
                // the request is sent.
                loginWithSocialToken(loginProvider ,accessToken, null)
            }

            override fun onCancel() {
                Toast.makeText(this@SignupScreen, "Facebook login cancelled", Toast.LENGTH_SHORT).show()
            }

            override fun onError(error: FacebookException) {
                Toast.makeText(this@SignupScreen, "Facebook login failed: $error", Toast.LENGTH_SHORT).show()
            }
        })
    }
    /**
     * The same web client id string from resources configures both the ID token and server auth
     * code requests.
     */
    fun loginWithGoogle() {
        loginProvider = "google"
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_client_id_web_client)) // strings.xml
            .requestServerAuthCode(getString(R.string.google_client_id_web_client)) // strings.xml
            .requestEmail()
            .build()

        val googleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        // The request code 123 is what onActivityResult matches to route the result back to
        // handleGoogleSignInResult.
        startActivityForResult(signInIntent, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are left to the superclass call above.
        if (requestCode == 123) { // Google request code
            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data))
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // block below turns that into a toast.
            val account = completedTask.getResult(ApiException::class.java)
            val serverAuthCode = account.account
            // When the signed-in account carries no Account object, the method ends without any
            // message or login.
            if (serverAuthCode != null) {
                // GoogleAuthUtil expects the "oauth2:" prefix followed by space-separated scope
                // URLs.
                val scopes = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile"
                CoroutineScope(Dispatchers.IO).launch {
                    val token = try {
                        // getToken blocks on network I/O, which is why it runs inside the IO
                        // coroutine rather than on the main thread.
                        GoogleAuthUtil.getToken(this@SignupScreen, serverAuthCode, scopes)
                    } catch (e: Exception) {
                        Log.i("errorGoogle", e.toString())
                        CoroutineScope(Dispatchers.Main).launch {
                            Toast.makeText(this@SignupScreen, "Google login failed: $e", Toast.LENGTH_SHORT).show()
                        }
                        // Returning from the launch ends the coroutine, so no social login is
                        // attempted after a token failure.
                        return@launch
                    }

                    CoroutineScope(Dispatchers.Main).launch {
                        // Google passes an empty profile id, while Facebook passes null. Both
                        // reach the server as an empty code.
                        loginWithSocialToken(loginProvider,token, "") // UI thread
                    }
                }
            }
        } catch (e: ApiException) {
            Log.i("errorGoogle", e.toString())
            e.printStackTrace()
            Toast.makeText(this, "Google login failed: $e", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Adds the App Check step in front of social registration, mirroring requestAppCheckForSignup
     * for the email form.
     */
    fun loginWithSocialToken(
        type: String,
        accessToken: String,
        profileId: String?
    ) {

        val appCheck = FirebaseAppCheck.getInstance()
        appCheck.getAppCheckToken(false)
            .addOnSuccessListener { token -> registerSocialAccount(type, accessToken, profileId, token.token)
            }
            .addOnFailureListener { err ->
                Log.i("appcheckerr", "Unable to retrieve App Check token: $err")
                SimpleAlertDialog.getInstance().showDialog(this, "Unable to retrieve App Check token: $err")
                // Failure and cancellation both dismiss the shared loader, and only failure shows
                // the error dialog.
                LoaderManager.getInstance().dismissLoader()
            }
            .addOnCanceledListener {
                Log.i("appcheckerr", "Unable to retrieve App Check token.")
                LoaderManager.getInstance().dismissLoader()
            }
    }

    fun registerSocialAccount(
        type: String,
        accessToken: String,
        profileId: String?,
        appCheckToken: String
    ) {
        // The secret key sent with the social login is derived from the provider token and the key
        // AppConfig supplies.
        val crypted = Base64Cipher.encryptBase64String(
            accessToken,
            AppConfig.getInstance().decryptBitriseKey(this)
        )

        CoroutineScope(Dispatchers.IO).launch {
            // Sends the provider token both as is and in derived form. deviceTitle is whatever
            // requestDeviceName has stored so far, possibly empty.
            PelmelixAuth.socialLogin(
                provider = type,
                token = accessToken,
                code = profileId ?: "",
                secretKey = crypted,
                appCheckToken = appCheckToken,
                deviceTitle = deviceName
            ) { res, err ->
                CoroutineScope(Dispatchers.Main).launch {
                    // Any error shows the same generic top alert. Without an error, the device
                    // check starts.
                    if (err != null) {
                        // A failed social login prints the error and shows a top alert.
                        print(err)
                        TopAlertManager.getInstance().show(
                            messageType = MessageType.ERROR,
                            context = this@SignupScreen,
                            message = "Something went wrong ,please try again"
                        )
                    } else {
                        OnLoginSucceeded()
                    }
                    // The loader is dismissed after both outcomes, once the branch above has run.
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }


// Check the device: if it is authorized load the user profile, if it is unauthorized open the OTP screen
fun authenticateDevice() {
        // When AppConfig reports the app is not active, the device check is skipped and the
        // profile loads directly.
        if (!AppConfig.getInstance().isActive()) {
            fetchUserProfile()
            return
        }
    CoroutineScope(Dispatchers.IO).launch {
       // The callback's thread is not assumed, so each UI action below is moved to Main
       // explicitly.
       PelmelixAuth.authDeviceCheck { res, err ->
            if (err != null) {
                // An error object with a null inner error falls through both branches and leaves
                // the screen unchanged.
                if (err.error != null) {
                    val errorCode = err.error;
                    CoroutineScope(Dispatchers.Main).launch {
                        // Only DEVICE_UNAUTHORIZED leads to the OTP screen. Every other error code
                        // shows the generic alert.
                        if (errorCode == HopperError.DEVICE_UNAUTHORIZED) {
                            openOtpScreen();
                        } else {
                            TopAlertManager.getInstance().show(
                                messageType = MessageType.ERROR,
                                context = this@SignupScreen,
                                message = "Something went wrong ,please try again"
                            )
                        }
                    }
                }
            } else {
                // A successful device check continues to the profile load on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    fetchUserProfile();
                }

            }
        }
    }
}

// Load the user profile, store it for the session and open the main tabs
fun fetchUserProfile() {
    // The loader shown here is dismissed only after navigation to the main tabs has been started.
    LoaderManager.getInstance().showLoader(this)
    CoroutineScope(Dispatchers.IO).launch {
        PelmelixUser.getUserProfile { res, err ->
            CoroutineScope(Dispatchers.Main).launch {
                // On error the profile is only printed and not stored. The main tabs still open
                // below, because openMainTabs runs after both branches.
                if (err != null) {
                    // Handle error
                    print(err.toString())
                } else {
                    // Store the profile for the session
                    HopperSession.accessor.instance.userProfile = res
                    // A null profile gives an empty user id for both Crashlytics and analytics.
                    FirebaseCrashlytics.getInstance().setCustomKey("user_id", res?.id ?:"")
                    AnalyticsTracker.getInstance().login(res?.id ?:"")
                }
                openMainTabs()
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }
}

fun openOtpScreen() {
    val intent = Intent(this, OTPScreen::class.java)
    // REORDER_TO_FRONT brings an existing OTPScreen instance forward instead of stacking a new
    // one.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(intent)
}

fun openMainTabs() {
    // REORDER_TO_FRONT brings an existing TabBarMainActivity instance forward instead of stacking
    // a new one, and this screen stays in the back stack.
    val intent = Intent(this@SignupScreen, TabBarMainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(intent)
}

    /**
     * Resetting first means only the latest error's styling is ever visible. A type string
     * matching no case leaves every field in the neutral state.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun showFieldError(type: String, message: String) {
        resetFieldStyles()
        when (type) {
            "username" -> {
                userNameCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                userNameIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))
                userNameErr.visibility = View.VISIBLE
                userNameErr.text = message
            }
            "email" -> {
                emailCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                emailIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))
                emailErr.visibility = View.VISIBLE
                emailErr.text = message
            }
            "password" -> {
                passwordCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                passwordIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))
                passwordErr.visibility = View.VISIBLE
                passwordErr.text = message
            }
            "username|email" -> {
                userNameCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                emailCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                userNameIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))
                emailIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))

                emailErr.visibility = View.VISIBLE
                emailErr.text = message
            }
            "unknown" -> {
                userNameCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                emailCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))
                passwordCardView.setStrokeColor(ContextCompat.getColor(this, R.color.negative_color))

                userNameIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))
                emailIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))
                passwordIcon.setColorFilter(ContextCompat.getColor(this, R.color.negative_color))

                passwordErr.visibility = View.VISIBLE
                passwordErr.text = "unknown error occurred"
            }

        }

    }

    /**
     * Only builds the two styled texts. The terms click handler is attached in
     * setupClickListeners.
     */
    fun setupLinks() {
        setupTermsLink()
        setupSignInLink()
    }

    /**
     * Restores the neutral outline color, neutral icon tint and hidden error text on all three
     * fields. The text watchers call this before every edit.
     */
    fun resetFieldStyles() {
        userNameCardView.setStrokeColor(ContextCompat.getColor(this, R.color.background_line_with_opacity_color))
        emailCardView.setStrokeColor(ContextCompat.getColor(this, R.color.background_line_with_opacity_color))
        passwordCardView.setStrokeColor(ContextCompat.getColor(this, R.color.background_line_with_opacity_color))
        tintIcons()
        userNameErr.visibility = View.GONE
        emailErr.visibility = View.GONE
        passwordErr.visibility = View.GONE
    }

    /**
     * Sets the neutral tint that showFieldError overrides with the negative color.
     */
    fun tintIcons() {
        userNameIcon.setColorFilter(ContextCompat.getColor(this, R.color.position_detail_edit_text_hint_background))
        emailIcon.setColorFilter(ContextCompat.getColor(this, R.color.position_detail_edit_text_hint_background))
        passwordIcon.setColorFilter(ContextCompat.getColor(this, R.color.position_detail_edit_text_hint_background))
    }

    /**
     * Logs the selection before opening the terms page with a generic ACTION_VIEW intent, so
     * whichever app handles the link shows it.
     */
    fun openTermsOfService() {
        AnalyticsTracker.getInstance().logEvent("terms_conditions_selected_signup",null)
        val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.example-app.example/terms"))
        startActivity(browserIntent)
    }
}
