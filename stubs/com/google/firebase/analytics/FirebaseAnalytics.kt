// Stand-in for Firebase Analytics: events and the user id are written to the Android log; nothing leaves the machine.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name ${params ?: ""}")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "user id $id")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
