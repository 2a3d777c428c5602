// Stand-in for Firebase App Check's Play Integrity provider: no Play Integrity verdict is asked for; each token is a random string made on this machine.
package com.google.firebase.appcheck.playintegrity

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.AppCheckToken
import java.util.UUID

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {

    override fun create(firebaseApp: FirebaseApp): AppCheckProvider = object : AppCheckProvider {
        override fun getToken(): Task<AppCheckToken> = Tasks.forResult(AppCheckToken(UUID.randomUUID().toString()))
    }

    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
