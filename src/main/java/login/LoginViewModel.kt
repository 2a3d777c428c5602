/*
 * Holds the login screen's form input and result flags as LiveData and drives sign-in through an
 * auth SDK. Setters fill the private fields, updateCanSubmit works out whether the form may be
 * sent, and login passes the collected values to the SDK on an IO coroutine. It then maps any
 * error onto an error message or one of the Boolean flags on the main thread. checkDeviceAuth
 * either loads the user profile at once or runs a device check first. runLoadUserProfile stores
 * the profile in the shared session, tags Crashlytics and analytics with the user id, and sets
 * loggedIn.
 */
package login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.PelmelixAuth
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixUser
import unnamed.HopperError
import unnamed.UserProfile

class LoginViewModel : ViewModel() {

    /**
     * Raised only from 0 to 1, so the generic ENDPOINT_FORBIDDEN branch sets endpointForbidden on
     * its first pass only.
     */
    private var loginAttempts = 0
    /**
     * Input fields start as empty strings rather than null; the value getters still fall back to
     * an empty string.
     */
    private val userName: MutableLiveData<String> = MutableLiveData("")
    private val password: MutableLiveData<String> = MutableLiveData("")
    private val userAgent: MutableLiveData<String> = MutableLiveData("")
    private val appCheckToken: MutableLiveData<String> = MutableLiveData("")
    private val deviceName: MutableLiveData<String> = MutableLiveData("")
    private val errorMessage: MutableLiveData<String> = MutableLiveData("")
    private val rememberMe = MutableLiveData<Boolean>(false)
    fun getDeviceNameData(): LiveData<String> {
        return deviceName
    }

    fun getErrorMessageData(): LiveData<String> {
        return errorMessage
    }

    fun getRememberMeData(): LiveData<Boolean> {
        return rememberMe
    }

    /**
     * This class never sets endpointForbidden, ipError, loggedIn, twoFactorRequired or
     * deviceUnauthorized back to false, so each signals at most once per instance.
     */
    private val endpointForbidden: MutableLiveData<Boolean> = MutableLiveData(false)
    private val ipError: MutableLiveData<Boolean> = MutableLiveData(false)
    private val loggedIn: MutableLiveData<Boolean> = MutableLiveData(false)
    private val twoFactorRequired: MutableLiveData<Boolean> = MutableLiveData(false)
    private val deviceUnauthorized: MutableLiveData<Boolean> = MutableLiveData(false)
    private val canSubmit: MutableLiveData<Boolean> = MutableLiveData(false)
    private val loading: MutableLiveData<Boolean> = MutableLiveData(false)

    fun setAppCheckToken(appCheckTokenText: String) {
        this.appCheckToken.value = appCheckTokenText
    }

    fun setDeviceName(deviceNameText: String) {
        this.deviceName.value = deviceNameText
    }

    fun setRememberMe(value: Boolean) {
        // Writes only on a real change, so observers are not notified again for the same value.
        if (this.rememberMe.value != value) this.rememberMe.value = value
    }

    fun setPassword(passwordText: String) {
        this.password.value = passwordText

    }

    fun setUserAgent(userAgentText: String) {
        this.userAgent.value = userAgentText
    }

    fun setUserName(userNameText: String) {
        this.userName.value = userNameText

    }

    fun login() {
        // LiveData.value may only be set on the main thread, so login must be called from there;
        // the flag is cleared in the callback whatever the outcome.
        loading.value = true
        CoroutineScope(Dispatchers.IO).launch {
            // The SDK answers through a callback whose String result is ignored; only the error
            // decides the outcome, and the handling hops to Main because it writes LiveData
            // values.
            PelmelixAuth.login(userName.value.orEmpty(), password.value.orEmpty(), "", userAgent.value.orEmpty(), appCheckToken.value.orEmpty(), deviceName.value.orEmpty()) { _: String?, error: HopperAPIError? ->
                CoroutineScope(Dispatchers.Main).launch {
                    loading.value = false
                    if (error != null) {
                        print(error)
                        // UNAUTHORIZED and API_LIMIT_EXCEED set their enum names as the message
                        // key, ENDPOINT_FORBIDDEN is split further by its message text, and other
                        // kinds fall back to the server text.
                        if (error!!.error == HopperError.UNAUTHORIZED) {
                            errorMessage.value = "UNAUTHORIZED"
                        } else if (error!!.error == HopperError.ENDPOINT_FORBIDDEN) {
                            if (userName.value == "test12") {
                                endpointForbidden.value = true
                            } else if ((error?.errMessage ?: "").lowercase().contains("2fa")) {
                                twoFactorRequired.value = true
                            } else if ((error?.errMessage ?: "").lowercase().contains("ip") ||
                                    (error?.errMessage ?: "").lowercase()
                                            .contains("<html>")
                            ) {
                                rememberMe.value = true

                            } else {
                                if (loginAttempts == 0) {
                                    loginAttempts += 1
                                    endpointForbidden.value = true
                                }

                                // A non-empty server message is used as is; a null or empty
                                // errMessage makes let return null, so the elvis supplies the
                                // fallback, e.g. "" gives "Login failed. Please try again."
                                errorMessage.value = error?.errMessage?.isNotEmpty().let { case ->
                                    if (case == true) error?.errMessage else null
                                }
                                        ?: "Login failed. Please try again."
                            }
                        } else if (error!!.error == HopperError.API_LIMIT_EXCEED) {
                            errorMessage.value = "API_LIMIT_EXCEED"
                        } else {
                            // With no error kind the fallback is the generic retry text; with a
                            // kind not matched above it is UNKNOWN_ERROR.
                            if (error!!.error == null) {
                                errorMessage.value = error?.errMessage?.isNotEmpty().let { case ->
                                    if (case == true) error?.errMessage else null
                                }
                                        ?: "Login failed. Please try again."
                            } else {
                                errorMessage.value = error?.errMessage?.isNotEmpty().let { case ->
                                    if (case == true) error?.errMessage else null
                                } ?: "UNKNOWN_ERROR"
                            }
                        }
                    } else {
                        ipError.value = true
                    }
                }
            }
        }
    }

    fun updateCanSubmit() {
        // Elvis binds tighter than >, so each side reads as (length ?: 0) > 0; an empty userName
        // gives 0 > 0, which is false. The setters do not call this, so callers must call it after
        // changing a field.
        canSubmit.value = userName.value?.length ?: 0 > 0 && password.value?.length ?: 0 > 0
    }

    fun checkDeviceAuth() {
        // When AppConfig reports inactive, the device check is skipped and the profile loads
        // directly.
        if (!AppConfig.getInstance().isActive()) {
            runLoadUserProfile()
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixAuth.authDeviceCheck { _, error: HopperAPIError? ->
                    if (error != null) {
                        // DEVICE_UNAUTHORIZED raises its own flag; every other error, with or
                        // without a kind, shows the CUSTOM_ERROR key.
                        if (error.error != null) {
                            CoroutineScope(Dispatchers.Main).launch {
                                if (error.error == HopperError.DEVICE_UNAUTHORIZED) {
                                    deviceUnauthorized.value = true
                                } else {
                                    errorMessage.value = "CUSTOM_ERROR"
                                }

                            }
                        } else {
                            CoroutineScope(Dispatchers.Main).launch {
                                errorMessage.value = "CUSTOM_ERROR"
                            }
                        }

                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Starting the profile load only on a successful device check means
                            // loggedIn can never be set while the device is unauthorized.
                            runLoadUserProfile()
                        }
                    }
                }
            }

        }

    }

    fun getDeviceNameValue(): String {
        return deviceName.value.orEmpty()
    }

    fun getPasswordValue(): String {
        return password.value.orEmpty()
    }

    fun getUserNameValue(): String {
        return userName.value.orEmpty()
    }

    fun getLoggedInData(): LiveData<Boolean> {
        return loggedIn
    }

    fun getIpErrorData(): LiveData<Boolean> {
        return ipError
    }

    fun getTwoFactorRequiredData(): LiveData<Boolean> {
        return twoFactorRequired
    }

    fun getLoadingData(): LiveData<Boolean> {
        return loading
    }

    fun getEndpointForbiddenData(): LiveData<Boolean> {
        return endpointForbidden
    }

    fun getCanSubmitData(): LiveData<Boolean> {
        return canSubmit
    }

    fun getDeviceUnauthorizedData(): LiveData<Boolean> {
        return deviceUnauthorized
    }

    private fun runLoadUserProfile() {
        // loading is written through a main-thread launch because runLoadUserProfile is reached
        // from the main thread directly and from the device-check callback.
        CoroutineScope(Dispatchers.Main).launch {
            loading.value = true
        }
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { userData: UserProfile?, error: HopperAPIError? ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        // The server text goes only to the Crashlytics log; the UI gets the
                        // generic CUSTOM_ERROR key.
                        FirebaseCrashlytics.getInstance().log(error?.errMessage ?: "")
                        errorMessage.value = "CUSTOM_ERROR"
                    } else {

                        // A null userData with no error is still stored, and Crashlytics and
                        // analytics are then tagged with an empty id.
                        HopperSession.getInstance().userProfile = userData
                        FirebaseCrashlytics.getInstance().setCustomKey("user_id", userData?.id ?: "")
                        AnalyticsTracker.getInstance()
                                .login(userData?.id ?: "")
                        // Set after the session and tracking updates on the same thread, so
                        // observers reacting to it already find the stored profile.
                        loggedIn.value = true
                    }

                    // Cleared in both branches, ending the loading state set at the start of this
                    // method.
                    loading.value = false
                }
            }
        }
    }
}
