/*
 * Runs the app's launch sequence: it animates the logo, waits two seconds, then fetches remote
 * config and passes each step's callback on to the next. The remote values set the maintenance
 * flag and the device-check switch. A minimum-version check then either opens the store or
 * continues to maintenance handling, loads exchange pair maps into TickerStore, runs a one-time
 * logout and routes the user. Routing chooses biometric unlock, a profile fetch or direct
 * navigation, and navigateToNextScreen opens onboarding, login or the main tabs and then finishes
 * this activity. The config callback must set the maintenance flag before
 * proceedAfterMaintenanceCheck reads it.
 */
package com.mellavel.screens.splash

import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.TickerStore
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.botconfig.TradingBotConfig
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.onboarding.Activity.OnBoardingActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import pelmelix.android.sdk.PelmelixAuth
import alert.AlertDialogManager
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.network.NetworkMonitor
import unnamed.PelmelixExchange
import unnamed.PelmelixUser

class SplashActivity : BaseActivity() {

    /**
     * Stays false unless the remote config fetch succeeds, because a failed fetch goes straight to
     * checkMinimumVersion without setting it, so maintenance never blocks in that case.
     */
    private var maintenanceMode = false

    private lateinit var splashLogo: ImageView
    /**
     * These three are assigned only on the API 30 and above branch of showBiometricPrompt, so they
     * must not be read before it runs.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)

        splashLogo = findViewById(R.id.splashLogo)

        // The animation starts and returns at once, so the 2000 ms delay here equals the
        // animation's duration and the config fetch begins once the logo has finished growing.
        CoroutineScope(Dispatchers.Main).launch {
            animateLogo()
            delay(2000)
            fetchRemoteConfig()
        }

        // Counts launches: every onCreate adds one, however routing ends, so on a first run the
        // stored value goes from 0 to 1.
        val loginCount = getAppPreferences().getInt("loginCount", 0)
        getAppPreferences().edit().putInt("loginCount", loginCount + 1).apply()
    }

    private fun animateLogo() {
        // Starting from zero scale makes the logo grow to 80 percent, overshooting that size
        // before it settles.
        splashLogo.scaleX = 0f
        splashLogo.scaleY = 0f
        splashLogo.animate()
            .scaleX(0.8f)
            .scaleY(0.8f)
            .setDuration(2000)
            .setInterpolator(OvershootInterpolator(2f))
            .start()
    }

    fun fetchRemoteConfig() {
        val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // The result goes to the companion handler on both success and failure, so the launch
        // sequence continues either way.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                onRemoteConfigFetched(remoteConfig, this, task)
            }
    }

    fun isMaintenanceMode(): Boolean = maintenanceMode

    fun setMaintenanceMode(maintenanceMode: Boolean) {
        this.maintenanceMode = maintenanceMode
    }

    /**
     * A failed lookup yields "" and a null name yields "0.0.0"; checkMinimumVersion reads "" as
     * the single part 0, so any nonzero requirement then sends the user to the store.
     */
    fun getAppVersionName(context: Context): String {
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("TAG", e.message ?: "")
            ""
        }
        return versionName ?: "0.0.0"
    }

    /**
     * A null package name falls back to this app's own package, which is how checkMinimumVersion
     * opens this app's store page.
     */
    fun openPlayStore(ctx: Context, packageName: String?) {
        openUri(
            ctx,
            Uri.parse("market://details?id=" + (packageName ?: ctx.packageName)),
            "Play Store not found in your device"
        )
    }

    fun openUri(ctx: Context, uri: Uri?, errorMessage: String?) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets a non-activity context start the intent, and NO_HISTORY keeps the opened
        // page off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // The intent starts only when some activity can handle it; otherwise the message is shown
        // as a toast, and a null message means nothing happens.
        if (ctx.packageManager.queryIntentActivities(intent, 0).size > 0) {
            ctx.startActivity(intent)
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    fun checkMinimumVersion(minAppVersion: String) {
        // Versions are compared part by part as numbers, so "1.10.0" is above "1.9.0"; the digits
        // that start a part count, so a suffix such as "-beta" is ignored.
        fun parts(version: String) = version.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val currentVersion = parts(getAppVersionName(this))
        val required = parts(minAppVersion)
        // Missing parts count as 0, and the first nonzero difference decides. Example: required
        // "2.1" against installed "2.0.5" gives [2,1] and [2,0,5], differences 0, 1, -5, so the
        // result is 1 and an update is required.
        val difference = (0 until maxOf(required.size, currentVersion.size))
            .map { required.getOrElse(it) { 0 } - currentVersion.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
        // A required version above the installed one sends the user to the store and routing
        // stops here.
        if (difference > 0) {
            openPlayStore(this, null)
        } else {
            proceedAfterMaintenanceCheck()
        }
    }

    fun proceedAfterMaintenanceCheck() {
        // With maintenance on, only the dialog is shown and no later step is called, so the user
        // stays on this screen.
        if (maintenanceMode) {
            CoroutineScope(Dispatchers.Main).launch {
                AlertDialogManager.getInstance().showNegativeDialog(
                    this@SplashActivity,
                    "We are performing some maintenance work. We will be back shortly. Sorry for the inconvenience"
                )
            }
        } else {
            fetchExchangeData()
        }
    }

    fun routeUser() {
        // Only signed-in users reach the biometric or profile step; others navigate at once, where
        // the onboarding flag chooses between onboarding and login.
        if (PelmelixAuth.isAuthenticated()) {
            val isBiometricEnabled = getAppPreferences().getBoolean("biometricEnabled", false)
            if (isBiometricEnabled) {
                showBiometricPrompt()
            } else {
                fetchUserProfile()
            }
        } else {
            navigateToNextScreen()
        }
    }

    fun showBiometricPrompt() {
        // Avoids attaching a prompt to an activity that is closing or already destroyed; in that
        // case routing simply stops with a log entry.
        if (!isFinishing && !isDestroyed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                executor = ContextCompat.getMainExecutor(this)
                biometricPrompt = BiometricPrompt(this, executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Any error, including the "Use account password" negative button, logs
                        // out and clears the biometric flag, so later launches skip the prompt,
                        // and routing then continues.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            PelmelixAuth.logout()
                            getAppPreferences().edit().putBoolean("biometricEnabled", false).apply()
                            navigateToNextScreen()
                        }

                        // A single failed match only shows a toast and leaves the prompt open;
                        // routing continues only on success or on an error.
                        override fun onAuthenticationFailed() {
                            super.onAuthenticationFailed()
                            Toast.makeText(
                                applicationContext, "Authentication failed",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            Toast.makeText(
                                applicationContext,
                                "Authentication succeeded!", Toast.LENGTH_SHORT
                            ).show()
                            fetchUserProfile()
                        }
                    })

                promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Biometric login for my app")
                    .setSubtitle("Log in using your biometric credential")
                    .setNegativeButtonText("Use account password")
                    .build()

                // Posted to the UI thread because this method can be reached from the
                // exchange-data callback, which is launched from an IO coroutine.
                runOnUiThread {
                    if (::biometricPrompt.isInitialized) {
                        biometricPrompt.authenticate(promptInfo)
                    }
                }
            } else {
                // Below API 30 biometrics is not supported (the app settings clear it there too),
                // so the user signs in with the account password, as after a prompt error.
                PelmelixAuth.logout()
                getAppPreferences().edit().putBoolean("biometricEnabled", false).apply()
                navigateToNextScreen()
            }
        } else {
            Log.e(
                "SplashActivity",
                "Activity is not in a state to perform biometric authentication"
            )
        }
    }

    fun fetchExchangeData() {
        // Whether the fetch fails or succeeds, migrateAuthIfNeeded runs next, so an error only
        // leaves the stored pair maps unchanged; null fields are stored as empty maps.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getPortalExchangePairMaps { result, error ->

                if (error != null) {
                    System.out.print(error.toString())
                } else {
                    TickerStore.getInstance().setPairAliases(result?.exchangeKeys ?: emptyMap())
                    TickerStore.getInstance().setPortalPairs(result?.marketMapping ?: emptyMap())

                }
                migrateAuthIfNeeded()
            }
        }
    }

    /**
     * Logs the user out once, the first time the "2.0.0" flag is not yet set,
     * then continues routing.
     */
    fun migrateAuthIfNeeded() {
        val prefs = getAppPreferences()
        val tag = "2.0.0"
        if (!prefs.getBoolean(tag, false)) {
            PelmelixAuth.logout()
            prefs.edit().putBoolean(tag, true).apply()
        }
        // Routing runs whether or not the one-time logout happened.
        routeUser()
    }

    fun fetchUserProfile() {
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { profile, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        System.out.print(error.toString())
                        PelmelixAuth.logout()
                    } else {
                        HopperSession.getInstance().setUserProfile(profile)
                        TradingBotConfig.getInstance().autoSync =
                            profile?.isTrialUser() == null && profile?.isTrialUser() != ""
                        // A missing profile id is passed as "" to both the crash key and the
                        // analytics login.
                        FirebaseCrashlytics.getInstance().setCustomKey("user_id", profile?.id ?: "")
                        AnalyticsTracker.getInstance().login(profile?.id ?: "")
                    }
                    navigateToNextScreen()
                }
            }
        }
    }

    fun navigateToNextScreen() {
        // The onboarding flag is checked first, and authentication matters only once it is true;
        // each branch starts the network monitor right after launching its screen.
        if (getAppPreferences().getBoolean("isOnboardingShown999", false)) {
            if (PelmelixAuth.isAuthenticated()) {
                val intent = Intent(this, TabBarMainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                NetworkMonitor.getInstance().start()
            } else {
                val intent = Intent(this, LoginScreen::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                NetworkMonitor.getInstance().start()
            }
        } else {
            val intent = Intent(this, OnBoardingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            NetworkMonitor.getInstance().start()
        }
        // Routing is done, so back from the next screen does not return to this one.
        finish()
    }

    companion object {

        /**
         * Runs whether or not the fetch succeeded. On failure it checks against "0.0.0", which is
         * never above the installed version, and it leaves the maintenance flag and the AppConfig
         * switch unchanged.
         */
        private fun onRemoteConfigFetched(
            remoteConfig: FirebaseRemoteConfig,
            activity: SplashActivity,
            task: Task<Boolean>
        ) {
            if (task.isSuccessful) {
                CoroutineScope(Dispatchers.Main).launch {
                    val minAppVersion = remoteConfig.getString("minimumAppVersionAndroid") ?: "0.0.0"
                    activity.setMaintenanceMode(remoteConfig.getBoolean("maintenance_android"))
                    AppConfig.getInstance().setActive(remoteConfig.getBoolean("isDeviceCheckEnabledAndroid"))
                    // An empty value falls back to "0.0.0", which is never above the installed
                    // version, so no update is forced.
                    val appVersion = if (remoteConfig.getString("minimumAppVersionAndroid") != "") {
                        minAppVersion
                    } else {
                        "0.0.0"
                    }
                    activity.checkMinimumVersion(appVersion)
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    activity.checkMinimumVersion("0.0.0")
                }
            }
        }
    }

}
