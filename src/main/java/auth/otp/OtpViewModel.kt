package auth.otp

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.PelmelixAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

class OtpViewModel: ViewModel()  {
    private val otp1: MutableLiveData<String> = MutableLiveData("")
    private val otp2: MutableLiveData<String> = MutableLiveData("")
    private val otp3: MutableLiveData<String> = MutableLiveData("")
    private val otp4: MutableLiveData<String> = MutableLiveData("")
    private val otp5: MutableLiveData<String> = MutableLiveData("")
    private val otp6: MutableLiveData<String> = MutableLiveData("")
    private val otpCombined: MutableLiveData<String> = MutableLiveData("")
    private val error: MutableLiveData<String> = MutableLiveData("")
    private val submitEnabled: MutableLiveData<Boolean?> = MutableLiveData(false)
    // 0 = success, 1 = error, 2 = nothing
    private val resendStatus: MutableLiveData<Int?> = MutableLiveData(2)
    /**
     * This has no initial value, so observers see null until the first tick.
     */
    private val countdownSeconds: MutableLiveData<Int> = MutableLiveData()
    private var countDownTimer: CountDownTimer? = null
    private val profileLoaded: MutableLiveData<Boolean?> = MutableLiveData(false)
    private val loading: MutableLiveData<Boolean?> = MutableLiveData(false)

    /**
     * Fetches the user profile from the Pelmelix API
     */
    private fun fetchProfile() {
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { result, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        print(error.toString())
                    } else {
                        HopperSession.instance.userProfile = result
                        FirebaseCrashlytics.getInstance()
                            .setCustomKey("user_id", result?.id ?: "")
                        AnalyticsTracker.getInstance().login(result?.id ?: "")
                    }
                    // This is set on failure as well, so observers move on whether or not the
                    // profile arrived.
                    profileLoaded.value = true
                }
            }
        }
    }

    /**
     * Verify the users device using the otp code
     */
    fun verifyDevice() {
        // The value setter on MutableLiveData must run on the main thread, so state changes are
        // posted through Main.
        CoroutineScope(Dispatchers.Main).launch {
            loading.value = true
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Until combineOtp has run, otpCombined is still "", and that empty string is what
            // gets sent.
            PelmelixAuth.authDeviceWithCode(otpCombined.value ?: "123456") { result, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    // Loading is cleared on both outcomes. On success it clears before the profile
                    // fetch, so profileLoaded marks the real end of the flow.
                    loading.value = false
                }
                if (error != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // An error with a nonzero errCode or status shows its message. If both are
                        // zero, the error sets nothing.
                        if (error.errCode != 0) {
                            setError(error.errMessage.toString())
                        }
                        if (error.status != 0) {
                            setError(error.errMessage.toString())
                        }
                    }
                } else {
                    fetchProfile()
                }
            }
        }
    }

    /**
     * Getter for the [submitEnabled] livedata
     * @return [MutableLiveData]
     */
    fun getMutableSubmitEnabled(): MutableLiveData<Boolean?> {
        // Unlike getSubmitEnabled, this lets callers write the value directly.
        return submitEnabled
    }

    /**
     * Getter for the [submitEnabled] livedata
     * @return [LiveData]
     */
    fun getSubmitEnabled(): LiveData<Boolean?> {
        return submitEnabled
    }

    /**
     * Getter for the [error] livedata
     * @return [LiveData]
     */
    fun getError(): LiveData<String> {
        return error
    }

    /**
     * Getter for the [loading] livedata
     * @return [LiveData]
     */
    fun getLoading(): LiveData<Boolean?> {
        return loading
    }

    /**
     * Getter for the [profileLoaded] livedata
     * @return [LiveData]
     */
    fun getProfileLoaded(): LiveData<Boolean?> {
        return profileLoaded
    }

    /**
     * Getter for the [resendStatus] livedata
     * @return [LiveData]
     */
    fun getResendStatus(): LiveData<Int?> {
        return resendStatus
    }

    /**
     * Getter for the [countdownSeconds] livedata
     * @return [LiveData]
     */
    fun getCountdownSeconds(): LiveData<Int> {
        return countdownSeconds
    }

    /**
     * Resent email to verify new device
     */
    fun resendEmail() {
        CoroutineScope(Dispatchers.Main).launch {
            loading.value = true
        }
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixAuth.authDeviceResendEmail { result, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    loading.value = false
                    if (error != null) {
                        resendStatus.value = 1
                    } else {
                        resendStatus.value = 0
                    }
                }
            }
        }
    }

    /**
     * Updates the state of the [submitEnabled] livedata
     */
    fun updateSubmitEnabled() {
        // The !! calls hold because every otp field starts as "" and its setter accepts only
        // non-null strings. The result is true only when all six fields are non-empty.
        submitEnabled.value = (otp1.value!!.isNotEmpty()
                && otp2.value!!.isNotEmpty()
                && otp3.value!!.isNotEmpty()
                && otp4.value!!.isNotEmpty()
                && otp5.value!!.isNotEmpty()
                && otp6.value!!.isNotEmpty())
    }

    /**
     * Setter for the [error] livedata
     */
    fun setError(err: String) {
        error.value = err
    }

    /**
     * Setter for the [otp1] livedata
     */
    fun setOtp1(otp1: String) {
        this.otp1.value = otp1
    }

    /**
     * Setter for the [otp2] livedata
     */
    fun setOtp2(otp2: String) {
        this.otp2.value = otp2
    }

    /**
     * Setter for the [otp3] livedata
     */
    fun setOtp3(otp3: String) {
        this.otp3.value = otp3
    }

    /**
     * Setter for the [otp4] livedata
     */
    fun setOtp4(otp4: String) {
        this.otp4.value = otp4
    }

    /**
     * Setter for the [otp5] livedata
     */
    fun setOtp5(otp5: String) {
        this.otp5.value = otp5
    }

    /**
     * Setter for the [otp6] livedata
     */
    fun setOtp6(otp6: String) {
        this.otp6.value = otp6
    }

    /**
     * Combines the [otp1], [otp2],
     * [otp3], [otp4], [otp5] and
     * [otp6] into the [otpCombined] livedata
     */
    fun combineOtp() {
        // Joins the six fields in order, e.g. "4","0","7","1","9","2" becomes "407192".
        // verifyDevice reads otpCombined, so this must run first.
        otpCombined.value = otp1.value + otp2.value + otp3.value + otp4.value + otp5.value + otp6.value
    }

    /**
     * Starts the countdown
     */
    fun startCountdown() {
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the remaining time, e.g. 59500 ms gives 59.
                countdownSeconds.value = (millisUntilFinished / 1000).toInt()
            }
            override fun onFinish() { countdownSeconds.value = 0 }
        }.start()
    }

    override fun onCleared() {
        countDownTimer?.cancel()
        super.onCleared()
    }
}
