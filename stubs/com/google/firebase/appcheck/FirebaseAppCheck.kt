// Stand-in for Firebase App Check: hands out tokens from the installed provider factory, keeping the last one until a refresh is forced; no attestation service is contacted.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseAppCheck private constructor(private val app: FirebaseApp) {
    private var provider: AppCheckProvider? = null
    private var cached: Task<AppCheckToken>? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        provider = factory.create(app)
        cached = null
    }

    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> {
        val provider = provider ?: return Tasks.forException(IllegalStateException("No AppCheckProvider installed."))
        return cached?.takeUnless { forceRefresh || (it.isComplete && !it.isSuccessful) }
            ?: provider.getToken().also { cached = it }
    }

    companion object {
        private var instance: FirebaseAppCheck? = null

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(firebaseApp: FirebaseApp): FirebaseAppCheck = synchronized(this) {
            instance?.takeIf { it.app === firebaseApp } ?: FirebaseAppCheck(firebaseApp).also { instance = it }
        }
    }
}
