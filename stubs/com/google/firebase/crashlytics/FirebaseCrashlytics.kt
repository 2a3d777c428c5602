// Stand-in for Firebase Crashlytics: breadcrumbs, custom keys and non-fatal exceptions are written to the Android log; nothing leaves the machine.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "non-fatal exception", throwable)
    }

    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "key $key = $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
