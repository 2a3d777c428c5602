// Stand-in for the OneSignal SDK: no push service is contacted; the privacy consent the app sets is kept in
// SharedPreferences, the external id and log level are only logged.
package com.onesignal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.onesignal.debug.LogLevel

object OneSignal {
    private const val TAG = "OneSignal"
    private const val KEY_CONSENT = "consent_given"
    private var prefs: SharedPreferences? = null
    private val debug = DebugManager()

    fun initWithContext(context: Context, appId: String) {
        prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE)
        Log.i(TAG, "initialized for app $appId")
    }

    fun getDebug(): DebugManager = debug

    fun login(externalId: String) {
        Log.i(TAG, "login $externalId")
    }

    fun getConsentGiven(): Boolean = prefs?.getBoolean(KEY_CONSENT, false) ?: false

    fun setConsentGiven(consentGiven: Boolean) {
        prefs?.edit()?.putBoolean(KEY_CONSENT, consentGiven)?.apply()
    }

    class DebugManager {
        fun setLogLevel(logLevel: LogLevel) {
            Log.i(TAG, "log level $logLevel")
        }
    }
}
