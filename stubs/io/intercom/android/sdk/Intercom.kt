// Stand-in for the Intercom SDK: the user identity and attributes the app sends are written to the Android log; no messenger opens and nothing leaves the machine.
package io.intercom.android.sdk

import android.app.Application
import android.util.Log
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {

    fun loginIdentifiedUser(registration: Registration) {
        Log.i(TAG, "login $registration")
    }

    fun updateUser(userAttributes: UserAttributes) {
        Log.i(TAG, "update $userAttributes")
    }

    fun present() {
        Log.i(TAG, "messenger requested; there is no Intercom messenger in this build")
    }

    companion object {
        private const val TAG = "Intercom"
        private val client = Intercom()

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            Log.i(TAG, "initialized for app $appId")
        }

        @JvmStatic
        fun client(): Intercom = client
    }
}
