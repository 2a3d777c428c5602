/*
 * Holds the login form's input and publishes each login and profile outcome as LiveData for a
 * screen to observe. The setters store the code, user agent, App Check token and device name.
 * login() sends these, together with the ServerConfig title and subtitle, to PelmelixAuth on the
 * IO dispatcher, then maps the result onto the outcome flags. checkAuthDevice() may run a device
 * check first and then leads to fetchUserProfile(), which stores the profile in HopperSession and
 * tags Crashlytics and analytics with its id. Every LiveData write in a callback is moved to
 * Dispatchers.Main, because LiveData.value may only be set on the main thread.
 */
package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.config.ServerConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.PelmelixAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import unnamed.PelmelixUser
import unnamed.HopperError

/**
 * Apart from loading, every Boolean flag here starts false and is only ever set to true, so an
 * observer keeps seeing true until the ViewModel is recreated.
 */
class LoginViewModel : ViewModel() {
    private val _code = MutableLiveData("")
    private val _userAgent = MutableLiveData("")
    private val _appCheckToken = MutableLiveData("")

    private val _deviceName = MutableLiveData("")

    private val _loginSuccess = MutableLiveData(false)

    private val _profileReady = MutableLiveData(false)

    private val _testAccount = MutableLiveData(false)

    private val _twoFactorRequired = MutableLiveData(false)

    private val _deviceUnauthorized = MutableLiveData(false)

    private val _htmlError = MutableLiveData(false)

    private val _errorMessage = MutableLiveData("")

    private val _codeEntered = MutableLiveData(false)

    private val _loading = MutableLiveData(false)

    /**
     * The setters are called on the main thread, and login() reads their values when it runs, so
     * they must be set before login() to be sent.
     */
    fun setCode(code: String) {
        _code.value = code
    }

    fun setDeviceName(deviceNameText: String) {
        _deviceName.value = deviceNameText
    }

    fun setUserAgent(userAgentText: String) {
        _userAgent.value = userAgentText
    }

    fun login() {
        // If either server value is empty, login() returns without touching loading or any error,
        // so the UI gets no feedback.
        if (ServerConfig.instance.title != "" && ServerConfig.instance.subtitle != "") {
            _loading.value = true

            CoroutineScope(Dispatchers.IO).launch {
                PelmelixAuth.login(
                    ServerConfig.instance.title,
                    ServerConfig.instance.subtitle,
                    getCode(),
                    _userAgent.value ?: "",
                    _appCheckToken.value ?: "",
                    _deviceName.value ?: ""
                ) { success, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // Loading is cleared before the branches below, so it ends on success and
                        // on every failure.
                        _loading.value = false

                        if (error != null) {
                            print(error)

                            // Only UNAUTHORIZED, ENDPOINT_FORBIDDEN and API_LIMIT_EXCEED get their
                            // own handling, and any other HopperError falls to UNKNOWN_ERROR.
                            if (error.error == HopperError.UNAUTHORIZED) {
                                _errorMessage.value = "UNAUTHORIZED"
                            } else if (error.error == HopperError.ENDPOINT_FORBIDDEN) {
                                // Forbidden: test account, 2FA required, HTML response or a server message
                                if (ServerConfig.instance.title == "test12") {
                                    // When the server title is "test12", a forbidden response only
                                    // raises the test account flag and the message is ignored.
                                    _testAccount.value = true
                                } else {
                                    // The message is matched case-insensitively as a substring,
                                    // checking "2fa" first. So "HTML page: 2FA needed" sets
                                    // twoFactorRequired, not htmlError.
                                    if ((error.errMessage ?: "").lowercase(Locale.ROOT).contains("2fa")) {
                                        _twoFactorRequired.value = true
                                    } else if ((error.errMessage ?: "").lowercase(Locale.ROOT).contains("html")) {
                                        _htmlError.value = true
                                    } else {
                                        // A null message reaches this branch and publishes an
                                        // empty error string.
                                        _errorMessage.value = error.errMessage ?: ""
                                    }
                                }
                            } else if (error.error == HopperError.API_LIMIT_EXCEED) {
                                _errorMessage.value = "API_LIMIT_EXCEED"
                            } else {
                                _errorMessage.value = "UNKNOWN_ERROR"
                            }
                        } else {
                            // Success is inferred only from a null error, and the success argument
                            // is never read.
                            _loginSuccess.value = true
                        }
                    }
                }
            }
        }
    }

    fun checkCodeEntered() {
        // Both operands read the same _code, so this is just whether the code is non-empty, and
        // null counts as empty.
        _codeEntered.value = (this._code.value ?: "").isNotEmpty() || (_code.value ?: "").isNotEmpty()
    }

    fun checkAuthDevice() {
        // When AppConfig is not active, the device check is skipped and the profile is fetched
        // directly.
        if (!AppConfig.instance.isActive()) {
            fetchUserProfile()
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixAuth.authDeviceCheck { success, error ->
                    if (error != null) {
                        // An error whose error field is null changes no flag and fetches no
                        // profile, so nothing observable happens.
                        if (error.error != null) {
                            CoroutineScope(Dispatchers.Main).launch {
                                if (error.error == HopperError.DEVICE_UNAUTHORIZED) {
                                    _deviceUnauthorized.value = true
                                } else {
                                    _errorMessage.value = "CUSTOM_ERROR"
                                }
                            }
                        }
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            fetchUserProfile()
                        }
                    }
                }
            }
        }
    }

    fun getCode(): String {
        return this._code.value ?: ""
    }

    fun getCodeEntered(): LiveData<Boolean> {
        return this._codeEntered
    }

    fun getDeviceUnauthorized(): LiveData<Boolean> {
        return _deviceUnauthorized
    }

    fun getDeviceName(): LiveData<String> {
        return _deviceName
    }

    fun getErrorMessage(): LiveData<String> {
        return _errorMessage
    }

    fun getHtmlError(): LiveData<Boolean> {
        return this._htmlError
    }

    fun getProfileReady(): LiveData<Boolean> {
        return this._profileReady
    }

    fun getLoginSuccess(): LiveData<Boolean> {
        return _loginSuccess
    }

    fun getTwoFactorRequired(): LiveData<Boolean> {
        return this._twoFactorRequired
    }

    fun getLoading(): LiveData<Boolean> {
        return this._loading
    }

    fun getTestAccount(): LiveData<Boolean> {
        return _testAccount
    }

    fun fetchUserProfile() {
        // Loading is set through Main because checkAuthDevice may call this from within an IO
        // callback path.
        CoroutineScope(Dispatchers.Main).launch {
            _loading.value = true
        }

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { innerProfile, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error !== null) {
                        print(error.toString())
                        _errorMessage.value = "CUSTOM_ERROR"
                    } else {
                        // If both the profile and the error are null, null is stored and an empty
                        // id is sent to Crashlytics and analytics.
                        HopperSession.instance.userProfile = innerProfile

                        FirebaseCrashlytics.getInstance().setCustomKey("user_id", innerProfile?.id ?: "")

                        AnalyticsTracker.instance.login(innerProfile?.id ?: "")

                        // Set only when the fetch succeeds; a failure reports an error instead.
                        _profileReady.value = true
                    }

                    // Loading is cleared after both branches, so a failed fetch also ends the
                    // spinner.
                    _loading.value = false
                }
            }
        }
    }

    /**
     * Read by login() only; if it is never set, the request carries an empty token.
     */
    fun setAppCheckToken(appCheckTokenText: String) {
        _appCheckToken.value = appCheckTokenText
    }
}
