/*
 * Builds the app settings screen. It loads the stored biometric flag into the switch, asks
 * BiometricManager whether weak biometrics or the device credential can be used, and greys out the
 * biometric row when the hardware is missing or unavailable, or the OS is below API 30. User
 * toggles go through onBiometricSwitchChanged to applyBiometricSetting, which writes the
 * "biometricEnabled" preference and calls syncBiometricSwitch to push the stored value back into
 * the switch. An isPressed guard keeps those programmatic updates from re-entering the save path.
 */
package com.mellavel.screens.main_tab.more.app_settings

import alert.AlertDialogManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R

class MoreAppSettingsActivity : BaseActivity() {

    /**
     * Assigned in setupViews before syncBiometricSwitch first reads it; later reads come from
     * applyBiometricSetting, which runs only after setup.
     */
    lateinit var biometricAuthSwitch: Switch
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_app_settings_layout)
        setupViews()
    }

    private fun setupViews() {
        val languageConstraintLayout = findViewById<ConstraintLayout>(R.id.appSettingsLanguageConstraintLayout)
        val languageText = findViewById<TextView>(R.id.appSettingsLanguageText)
        val biometricConstraintLayout = findViewById<ConstraintLayout>(R.id.biometricAuthConstraintLayout)
        biometricAuthSwitch = findViewById<Switch>(R.id.biometricAuthSwitch)
        val notificationSwitch = findViewById<Switch>(R.id.appSettingsNotificationSwitch)
        val biometricText = findViewById<TextView>(R.id.biometricAuthText)
        val backButton = findViewById<ImageView>(R.id.appSettingsBackButton)

        // Runs before the listeners are attached, so loading the saved value cannot trigger a
        // save.
        syncBiometricSwitch()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            val biometricManager  = BiometricManager.from(applicationContext)
            // The same authenticator mask is checked again when saving. Any result not listed here
            // leaves the row and switch as the layout defines them.
            when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)){
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    biometricConstraintLayout.isEnabled = true
                    biometricText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.white))
                }
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    biometricConstraintLayout.isEnabled = false
                    biometricAuthSwitch.isEnabled = false
                    biometricText.text = getString(R.string.bio_auth_not_available_hardware)
                    biometricText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.light_gray))
                }
                // The row stays usable with nothing enrolled, so turning the switch on can send
                // the user to enrollment in applyBiometricSetting.
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    biometricConstraintLayout.isEnabled = true
                    biometricText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.white))
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    biometricConstraintLayout.isEnabled = false
                    biometricAuthSwitch.isEnabled = false
                    biometricText.text = getString(R.string.bio_auth_not_available_device)
                    biometricText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.light_gray))
                }
            }
        }else{
            biometricConstraintLayout.isEnabled = false
            biometricAuthSwitch.isEnabled = false
            biometricText.text = getString(R.string.bio_auth_not_available_device)
            biometricText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.light_gray))
        }

        // Always shows English, whatever the device locale.
        languageText.text = getString(R.string.english)

        // Listeners
        languageConstraintLayout.setOnClickListener { onLanguageClicked(it) }
        notificationSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onNotificationSwitchChanged(buttonView, isChecked) }
        biometricAuthSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onBiometricSwitchChanged(buttonView,isChecked) }
        backButton.setOnClickListener { onBackClicked(it) }
    }

    /**
     * Reads the flag with false as default, so with nothing stored the switch shows off. Setting
     * isChecked fires the change listener, but onBiometricSwitchChanged ignores it because the
     * switch is not pressed.
     */
    private fun syncBiometricSwitch() {
        val biometricEnabled = getAppPreferences().getBoolean("biometricEnabled",false)
        biometricAuthSwitch.isChecked = biometricEnabled
    }

    private fun onLanguageClicked(it: View) {
        // Informational only: both button labels are OK and the callback does nothing.
        AlertDialogManager.getInstance().show(DialogType.ERROR,this,getString(R.string.languages_not_available),getString(R.string.ok),getString(R.string.ok)) { _ ->
        }

    }

    private fun onNotificationSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.isPressed){
        }
    }


    /**
     * Changes made in code, such as those from syncBiometricSwitch, happen while the switch is not
     * pressed and are ignored here.
     */
    private fun onBiometricSwitchChanged(buttonView: CompoundButton,isChecked: Boolean) {
        if (buttonView.isPressed) {
            applyBiometricSetting(isChecked)
        }
    }

    private fun applyBiometricSetting(enabled: Boolean) {
        if (!enabled) {
            // User explicitly toggled OFF → just save, don't show errors
            getAppPreferences().edit().putBoolean("biometricEnabled", false).apply()
            syncBiometricSwitch()
            return
        }

        // User explicitly toggled ON → check if actually possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val biometricManager = BiometricManager.from(applicationContext)
            // A result not listed below writes nothing and leaves the switch checked with the
            // preference unchanged.
            when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
                // The switch is already on from the user's tap, so no sync is needed after saving
                // true.
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    getAppPreferences().edit().putBoolean("biometricEnabled", true).apply()
                }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    // Nothing enrolled → open enrollment, falling back to the settings screen
                    try {
                        // ACTION_BIOMETRIC_ENROLL exists from API 30, which the version check
                        // guarantees; the extra asks enrollment to satisfy the same mask checked
                        // above.
                        val intent = android.content.Intent(android.provider.Settings.ACTION_BIOMETRIC_ENROLL)
                        intent.putExtra(android.provider.Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        startActivity(intent)
                    } catch (e: Exception) {
                        // Reached when launching enrollment throws, for example when no activity
                        // handles that action.
                        startActivity(android.content.Intent(android.provider.Settings.ACTION_SETTINGS))
                    }
                    // Nothing was saved on this path, so the switch drops back to the previously
                    // stored value.
                    syncBiometricSwitch()
                }
                // Stores false and re-syncs the switch to match.
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    // Hardware missing or unavailable → save as disabled
                    getAppPreferences().edit().putBoolean("biometricEnabled", false).apply()
                    syncBiometricSwitch()
                }
            }
        } else {
            // API < 30 → not supported at all → reset silently
            getAppPreferences().edit().putBoolean("biometricEnabled", false).apply()
            syncBiometricSwitch()
        }
    }

    /**
     * Closes the screen with finish rather than a back press.
     */
    private fun onBackClicked(it: View) {
        finishActivity()
    }

    private fun finishActivity() {
        finish()
    }
}
