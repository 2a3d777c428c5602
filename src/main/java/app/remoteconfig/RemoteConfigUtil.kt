package app.remoteconfig

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

/**
 * Utility class for Firebase Remote Config with local test mode support
 */
object RemoteConfigUtil {
    private const val TAG = "RemoteConfigUtil"
    private const val PREFS_NAME = "crypto_remote_config_test"
    private const val KEY_TEST_MODE = "test_mode_enabled"
    
    /**
     * Must be set by init before any getter or test-mode call; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private var testMode = false
    private val remoteConfig = Firebase.remoteConfig
    
    // Remote config keys
    const val KEY_ONBOARDING_MARKETING = "onboarding_marketing"
    const val KEY_ONBOARDING_SPECIAL_DISCOUNT = "onboarding_special_discount"
    
    // Content keys
    const val KEY_MARKETING_TITLE = "onboarding_marketing_title"
    const val KEY_MARKETING_DESC = "onboarding_marketing_desc"
    const val KEY_MARKETING_IMAGE = "onboarding_marketing_image"
    
    const val KEY_DISCOUNT_TITLE = "onboarding_discount_title"
    const val KEY_DISCOUNT_DESC = "onboarding_discount_desc"
    const val KEY_DISCOUNT_IMAGE = "onboarding_discount_image"
    
    // Default values
    const val DEFAULT_MARKETING_TITLE = "Cryptocurrency Made Easy"
    const val DEFAULT_MARKETING_DESC = "Start trading with our easy-to-use platform and advanced tools today!"
    const val DEFAULT_MARKETING_IMAGE = "onboarding_marketing"
    
    const val DEFAULT_DISCOUNT_TITLE = "Special Offer!"
    const val DEFAULT_DISCOUNT_DESC = "Join today and get exclusive discounts on our premium features."
    const val DEFAULT_DISCOUNT_IMAGE = "onboarding_discount"
    
    /**
     * Initialize remote config
     */
    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Restores the persisted flag, so test mode survives app restarts until disableTestMode is
        // called.
        testMode = sharedPreferences.getBoolean(KEY_TEST_MODE, false)
        
        // Set up default values
        val defaultValues: HashMap<String, Any> = hashMapOf(
            KEY_ONBOARDING_MARKETING to false,
            KEY_ONBOARDING_SPECIAL_DISCOUNT to false,
            
            KEY_MARKETING_TITLE to DEFAULT_MARKETING_TITLE,
            KEY_MARKETING_DESC to DEFAULT_MARKETING_DESC,
            KEY_MARKETING_IMAGE to DEFAULT_MARKETING_IMAGE,
            
            KEY_DISCOUNT_TITLE to DEFAULT_DISCOUNT_TITLE,
            KEY_DISCOUNT_DESC to DEFAULT_DISCOUNT_DESC,
            KEY_DISCOUNT_IMAGE to DEFAULT_DISCOUNT_IMAGE
        )
        
        // Configure remote config settings
        val configSettings = remoteConfigSettings {
            // A fetch within 3600 seconds of the last successful one is served from the local
            // cache instead of the server.
            minimumFetchIntervalInSeconds = 3600 // 1 hour
        }
        
        // Neither of these returned tasks is awaited, so the fetch below starts without waiting
        // for them.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(defaultValues)
        
        // Until this fetch activates server values, getters in non-test mode return the defaults
        // registered above.
        fetchRemoteConfig()
    }
    
    /**
     * Fetch remote config values
     */
    private fun fetchRemoteConfig() {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                onFetchComplete(task)
            }
    }
    
    /**
     * Handle fetch completion
     */
    private fun onFetchComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            // The result is true only when the fetch changed the active values.
            Log.d(TAG, "Remote config params updated: ${task.result}")
        } else {
            // A failure is only logged; previously active values or the defaults stay in use.
            Log.e(TAG, "Failed to fetch remote config")
        }
    }
    
    /**
     * Enable test mode with local values for development and testing
     * @param context Application context
     */
    fun enableTestMode(context: Context) {
        // Test values share the flag's preferences file and are stored under the same key names
        // the getters read.
        val prefs = sharedPreferences.edit()
        prefs.putBoolean(KEY_TEST_MODE, true)
        
        // Set test values
        prefs.putBoolean(KEY_ONBOARDING_MARKETING, true)
        prefs.putBoolean(KEY_ONBOARDING_SPECIAL_DISCOUNT, true)
        
        // Content
        prefs.putString(KEY_MARKETING_TITLE, DEFAULT_MARKETING_TITLE)
        prefs.putString(KEY_MARKETING_DESC, DEFAULT_MARKETING_DESC)
        prefs.putString(KEY_MARKETING_IMAGE, DEFAULT_MARKETING_IMAGE)
        
        prefs.putString(KEY_DISCOUNT_TITLE, DEFAULT_DISCOUNT_TITLE)
        prefs.putString(KEY_DISCOUNT_DESC, DEFAULT_DISCOUNT_DESC)
        prefs.putString(KEY_DISCOUNT_IMAGE, DEFAULT_DISCOUNT_IMAGE)
        
        prefs.apply()
        // The in-memory flag switches the getters at once, independent of when apply finishes
        // writing.
        testMode = true
        
        Log.d(TAG, "Test mode enabled - RC values will be provided by SharedPreferences")
    }
    
    /**
     * Disable test mode to use actual Firebase remote config
     * @param context Application context
     */
    fun disableTestMode(context: Context) {
        // Stored test values are left in place; the next enableTestMode overwrites them.
        val prefs = sharedPreferences.edit()
        prefs.putBoolean(KEY_TEST_MODE, false)
        prefs.apply()
        testMode = false
        
        Log.d(TAG, "Test mode disabled - RC values will be provided by Firebase")
    }
    
    /**
     * Get a boolean value from remote config or test mode
     * @param key The key for the boolean value
     * @return The boolean value
     */
    fun getBoolean(key: String): Boolean {
        return if (testMode) {
            // A key never written in test mode reads as false.
            sharedPreferences.getBoolean(key, false)
        } else {
            remoteConfig.getBoolean(key)
        }
    }
    
    /**
     * Get a string value from remote config or test mode
     * @param key The key for the string value
     * @return The string value
     */
    fun getString(key: String): String {
        return if (testMode) {
            // A missing key reads as an empty string, so callers never get null.
            sharedPreferences.getString(key, "") ?: ""
        } else {
            remoteConfig.getString(key)
        }
    }
    
    /**
     * Look up a drawable resource ID by its name
     * @param context Application context
     * @param resourceName Resource name in drawable folder
     * @return Drawable resource ID
     */
    fun getDrawableId(context: Context, resourceName: String): Int {
        val resources = context.resources
        val packageName = context.packageName
        // Returns 0 when no drawable with that name exists in this package.
        return resources.getIdentifier(resourceName, "drawable", packageName)
    }
}
