/*
 * Sends analytics events and user identity to several SDKs through one shared tracker. The
 * logEvent, track and logEventWithParams calls all pass through logEvent2. It copies the parameter
 * map into an Android Bundle and hands it to BaseApplication.analytics. login passes one user id
 * in turn to that analytics object, OneSignal, RevenueCat Purchases and Intercom.
 */
package app.analytics

import android.os.Bundle
import com.mellavel.BaseApplication
import com.onesignal.OneSignal
import com.revenuecat.purchases.Purchases
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

class AnalyticsTracker {
    companion object {
        /**
         * A mutable static field, so getInstance and init both return whatever object is assigned
         * here instead of creating a new one.
         */
        @JvmField var instance = AnalyticsTracker()
        fun getInstance() = instance
        fun init() = instance
    }

    fun trackScreen(screenName: String) {
    }

    /**
     * A null params map gives an empty Bundle, so the event is still logged under its name alone.
     */
    fun logEvent2(eventName: String, params: Map<String, Any>?) {
        val bundle = Bundle()
        params?.forEach { (key, value) ->
            when (value) {
                is String -> bundle.putString(key, value) // Set value as string
                is Int -> bundle.putInt(key, value) // Set value as integer
                is Double -> bundle.putDouble(key, value) // Set value as double
                is Float -> bundle.putFloat(key, value) // Set value as float
                is Boolean -> bundle.putBoolean(key, value) // Set value as boolean
                // An unsupported value type drops the whole event
                else -> return
            }
        }
        BaseApplication.analytics.logEvent(eventName, bundle)

    }

    fun logEvent(eventName: String, params: Map<String, Any>?) = logEvent2(eventName, params)

    fun track(eventName: String, params: Map<String, Any>?) = logEvent2(eventName, params)

    fun logEventWithParams(eventName: String, params: Map<String, Any>?) = logEvent2(eventName, params)

    fun login(userId: String) {
        BaseApplication.analytics.setUserId(userId)
        OneSignal.login(userId)
        Purchases.sharedInstance.logIn(userId)

        // Intercom identifies the user by the same id given to the other services above.
        val userAttributes = Registration.create().withUserId(userId)
        val intercom = Intercom.client()
        intercom.loginIdentifiedUser(userAttributes);
    }

    fun setUserAttribute(key: String, value: String) {
    }
}
