// Stand-in for the AppsFlyer SDK: records the key, app id and debug flag it is given; start() only logs, no attribution is sent anywhere.
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {
    private var appId: String? = null
    private var debugLog = false

    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib = this

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun setDebugLog(shouldEnable: Boolean) {
        debugLog = shouldEnable
    }

    fun start(context: Context) {
        if (debugLog) Log.d("AppsFlyer", "start for app $appId; no attribution is sent from this build")
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
