package com.mellavel.screens.main_tab.more_tab.app_settings

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.onesignal.OneSignal

/**
 * A ViewModel vezérli a biometric, notification és language
 * üzemmódokat, a shared prefs-szel együtt.
 */
class MoreTabAppSettingsViewModel(application: Application) : AndroidViewModel(application) {

    interface BiometricEnrollListener {
        fun openBiometricEnrollment()
    }

    var listener: BiometricEnrollListener? = null

    /**
     * Uses the application context, so the view model holds no activity reference after the
     * activity is recreated.
     */
    val context: Context = getApplication<Application>().applicationContext
    private val biometricManager: BiometricManager = BiometricManager.from(context)

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "PelmelixAndroidAppPrefs",
        Context.MODE_PRIVATE
    )

    private val _biometricEnabled = MutableLiveData<Boolean>()
    val biometricEnabled: LiveData<Boolean> = _biometricEnabled

    private val _notificationEnabled = MutableLiveData<Boolean>()
    val notificationEnabled: LiveData<Boolean> = _notificationEnabled

    private val _selectedLanguage = MutableLiveData<String>()
    val selectedLanguage: LiveData<String> = _selectedLanguage


    /**
     * The notification state starts from OneSignal consent, not from the prefs key. Biometric
     * starts from prefs, defaulting to false. The language name defaults to "English" when nothing
     * is stored.
     */
    init {
        _biometricEnabled.value = isBiometricEnabled()
        _notificationEnabled.value = OneSignal.getConsentGiven()
        _selectedLanguage.value = readSelectedLanguageName()
    }


    fun isBiometricEnabled(): Boolean {
        return prefs.getBoolean("biometricEnabled", false)
    }

    fun readSelectedLanguageName() : String? {
        return prefs.getString("selectedLanguageName", "English")
    }

    fun isNotificationEnabled(): Boolean {
        return prefs.getBoolean("notificationEnabled", false)
    }


    /**
     * Setting LiveData.value must happen on the main thread, so callers of the setters must stay
     * on it.
     */
    fun setLanguage(selectedLanguageName: String) {
        prefs.edit().putString("selectedLanguageName", selectedLanguageName).apply()
        _selectedLanguage.value = selectedLanguageName
    }

    /**
     * API 30 alatt a biometricEnabled shared pref értéke mindig false lesz.
     *
     * Ha a rendszer tud azonosítani, a kapott értéket menti.
     * Ha nincs beállított biometria, a listener megnyitja a rendszer
     * Settings ablakát Enrollment üzemmódban.
     * Ha nincs elérhető hardver, az értéket false-ra állítja.
     */
    fun setBiometricEnabled(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Results not handled below, such as unsupported or update-required, leave both the
            // pref and the LiveData unchanged.
            when (biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    prefs.edit().putBoolean("biometricEnabled", enabled).apply()
                    _biometricEnabled.value = enabled
                }
                // Nothing is stored here; the toggle is set back to the stored value until the
                // user enrolls and toggles again.
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    listener?.openBiometricEnrollment()
                    _biometricEnabled.value = isBiometricEnabled()
                }
                // Both hardware errors force the stored value off, even when enabled is true.
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    prefs.edit().putBoolean("biometricEnabled", false).apply()
                    _biometricEnabled.value = false
                }
                else -> { }
            }
        } else {
            prefs.edit().putBoolean("biometricEnabled", false).apply()
            _biometricEnabled.value = false
        }
    }


    /**
     * A setConsent... meghatározza és tudatja a notification funkció állapotát
     * a OneSignal-lal.
     */
    fun setNotificationEnabled(enabled: Boolean) {
        if (enabled) {
            // Consent goes to OneSignal before it is stored, so OneSignal is updated even if the
            // prefs write is lost.
            OneSignal.setConsentGiven(true)
        } else {
            OneSignal.setConsentGiven(false)
        }
        prefs.edit().putBoolean("notificationEnabled", enabled).apply()
        _notificationEnabled.value = enabled
    }

}
