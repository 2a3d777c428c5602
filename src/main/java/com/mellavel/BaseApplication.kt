/*
 * Boots the app's process-wide services and tracks whether an activity is currently resumed. The
 * init block stores the object in the companion when it is built, so appContext, analyticsInstance
 * and BaseActivity can reach it. onCreate then forces light mode, starts Firebase, analytics and
 * remote config, configures the API client, builds the image loader on that client, and starts
 * attribution, support chat, push and purchases. The foreground flag lives in the companion. Both
 * the registered lifecycle listener and BaseActivity's onPause/onResume write it, so it always
 * holds the last pause or resume seen.
 */
package com.mellavel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import app.debug.AppCheckInstaller
import app.remoteconfig.RemoteConfigUtil
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.appsflyer.AppsFlyerLib
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.lokalise.sdk.Lokalise
import com.lokalise.sdk.LokaliseFallbackStrategy
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment
import io.intercom.android.sdk.Intercom
import unnamed.PelmeLixConfig
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

class BaseApplication: Application() {
    companion object {
        lateinit var analytics: FirebaseAnalytics
        /**
         * Starts false and stays false until the first activity resumes.
         */
        private var isInForeground: Boolean = false
        /**
         * Reading this before the Application object is constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: BaseApplication
        @JvmName("instanceOf") fun getInstance() = instance
        val appContext: Context
            get() = BaseApplication.instance!!.applicationContext
        /**
         * analytics is lateinit, so calling this before initAnalytics has run throws instead of
         * returning null.
         */
        val analyticsInstance: FirebaseAnalytics
            get() = analytics!!
    }
    /**
     * Between one activity pausing and the next resuming, this briefly reads false even while the
     * app stays visible.
     */
    public fun isInForeground(): Boolean {
        return isInForeground
    }

    fun onAppBackground() { isInForeground = false }
    fun onAppForeground() { isInForeground = true }
    /**
     * Runs in the constructor, before the framework calls onCreate, so code started from onCreate
     * can already use the companion instance.
     */
    init {
        instance = this
    }

    /**
     * onCreate calls this before analytics and remote-config setup, so the default Firebase app
     * exists when they run.
     */
    fun initFirebase() {
        // Initialize Firebase App
        FirebaseApp.initializeApp(this)
        // Enable AppCheck
        AppCheckInstaller.installAppCheckProvider()
    }

    fun initAppsFlyer() {
        // Passes no conversion listener, so attribution callbacks are not received here, and start
        // must follow init.
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_key), null, this)
        AppsFlyerLib.getInstance().setAppId(getString(R.string.appsflyer_app_id))
        AppsFlyerLib.getInstance().setDebugLog(true)
        AppsFlyerLib.getInstance().start(this)
    }

    fun initPelmeLix() {
        // Initialize the PelmeLix Config
        PelmeLixConfig.configure(
            this.applicationContext,
            clientId = getString(R.string.pelmelix_android_client_id),
            environment = HopperAPIEnvironment.Production,
            httpHeaderKey = "x-cf-ch-validate-hwndry",
            httpHeaderValue = "YOUR_HTTP_HEADER_VALUE"
        )
    }

    fun initPlaceholder() {

    }

    fun initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this)
    }

    fun readInstallReferrer() {
        // Get Install Referrer
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        // Connecting is asynchronous, so the callback runs later. endConnection is reached for
        // every setup result, but details are read only on OK.
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    val response: ReferrerDetails = referrerClient.installReferrer
                    val referrerUrl: String = response.installReferrer
                    val referrerClickTime: Long = response.referrerClickTimestampSeconds
                    val appInstallTime: Long = response.installBeginTimestampSeconds
                    val instantExperienceLaunched: Boolean = response.googlePlayInstantParam
                }
                referrerClient.endConnection()
            }
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    fun initIntercom() {
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")
    }

    fun initLokalise() {
        // Get lokalise sdk token and project id from strings resources
        val lokaliseSdkToken = getString(R.string.lokalise_sdk_token)
        val lokaliseProjectId = getString(R.string.lokalise_project_id)
        // Configure Lokalise SDK
        Lokalise.init(this, lokaliseSdkToken, lokaliseProjectId, LokaliseFallbackStrategy.DEFAULT, listOf(), listOf())
        Lokalise.setPreRelease(true) // Set app release status
        // Runs after init and setPreRelease, so the fetch it starts already uses that flag.
        Lokalise.updateTranslations()
    }

    fun initOneSignal() {
        val oneSignalAppId = getString(R.string.onesignal_app_id)
        // Initialize one signal
        OneSignal.initWithContext(this, oneSignalAppId)

        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE)
    }

    override fun onCreate() {
        super.onCreate()
        // Forcing day mode before any activity is created keeps every screen in the light theme,
        // whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Initialize services
        initFirebase() // Firebase
        initAnalytics()
        RemoteConfigUtil.init(this)
        // Must stay before the Picasso setup below, which builds its downloader from
        // HopperAPIEnvironment.localClient.
        initPelmeLix() // PelmeLix API
        // Images are fetched through the host setting as well; a second Application (tests) keeps the first.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).downloader(OkHttp3Downloader(HopperAPIEnvironment.localClient)).build()) }
        // The SDK start order after this point is independent, and each call reads its keys from
        // string resources or literals.
        initAppsFlyer() // AppsFlyer
        initIntercom() // Intercom
        initOneSignal() // One Signal

        // Register ActivityLifecycleCallback to be able to be aware of foreground
        registerActivityLifecycleCallbacks(ActivityLifecycleListener())

        initPurchases()
        initPlaceholder()
    }

    fun initPurchases() {
        // The flag is set before configure, so that call's own setup is logged too.
        Purchases.debugLogsEnabled = true
        Purchases.configure(
            PurchasesConfiguration.Builder(this, "YOUR_REVENUECAT_API_KEY") // public user api key
                .build()
        )
    }

    // ActivityLifecycleCallback
    class ActivityLifecycleListener: Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
        override fun onActivityDestroyed(activity: Activity) { }
        /**
         * When moving from screen A to screen B, A pausing sets false and then B resuming sets
         * true again.
         */
        override fun onActivityPaused(activity: Activity) { isInForeground = false }
        override fun onActivityResumed(activity: Activity) { isInForeground = true }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
        override fun onActivityStarted(activity: Activity) { }
        override fun onActivityStopped(activity: Activity) { }
    }
}
