package com.mellavel

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.core.Accessor
import java.util.Locale

open class BaseActivity : AppCompatActivity() {
    companion object {
        var instance: BaseActivity = BaseActivity()
    }
    private var languageCode: String? = null
    // Let's override attach base context
    // In order to set a locale that the user has selected
    override fun attachBaseContext(context: Context?) {
        // attachBaseContext runs before onCreate. The code read here is kept so that onResume can
        // spot a later change. A missing key gives "en".
        context?.let {  languageCode = it.getSharedPreferences("PelmelixAndroidAppPrefs", 0)
            .getString("selectedLanguageCode", "en")
            super.attachBaseContext(createLocalizedContext(it, languageCode!!))
        }
    }

    /**
     * recreate() runs attachBaseContext again, so a newly stored language takes effect without
     * restarting the app.
     */
    fun recreateIfLanguageChanged() {
        if(getSharedPreferences("PelmelixAndroidAppPrefs", 0)
                .getString("selectedLanguageCode", "en") != languageCode) {
            recreate()
        }
    }

    fun getAppPreferences(): SharedPreferences {
        return getSharedPreferences("PelmelixAndroidAppPrefs", 0)
    }

    @get:JvmName("appPreferences") val appPreferences: SharedPreferences get() = getAppPreferences()

    fun getSharedPrefs() = getAppPreferences()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false // Light icons on the top bar
        windowInsetsController.isAppearanceLightNavigationBars = false // Light icons on the bottom bar
        // The status bar colour is only set on API 33 and below.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU)
            window.statusBarColor = ContextCompat.getColor(this, R.color.background_color) // Set background color of top bar

        // Phones are locked to portrait, while devices flagged by R.bool.is_tablet may rotate.
        if(!resources.getBoolean(R.bool.is_tablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        WindowCompat.setDecorFitsSystemWindows(window, true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.tab_bar_navigation_menu, menu)
        return true
    }

    override fun onPause() {
        super.onPause()
        BaseApplication.instance?.onAppBackground()
    }

    override fun onResume() {
        super.onResume()
        recreateIfLanguageChanged()
        BaseApplication.instance?.onAppForeground()
    }

    override fun onStart() {
        super.onStart()
        // The activity started most recently becomes the one held by Accessor.
        Accessor.instance.activity = this
    }

    fun createLocalizedContext(context: Context, languageCode: String): Context {
        // Let's make the selected locale as the default one
        val locale = Locale(languageCode)
        // setDefault is process-wide, so formatting that relies on the default locale follows the
        // chosen language everywhere.
        Locale.setDefault(locale)

        // Let's tell the resources to use ths locale,
        // And set the language for the configuration
        val resources = context.resources
        // This works on a copy, so the configuration held by the original resources is left
        // unchanged.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)

        // Let's create a new configuration context, in order to apply the locale change
        return context.createConfigurationContext(configuration)
    }
}
