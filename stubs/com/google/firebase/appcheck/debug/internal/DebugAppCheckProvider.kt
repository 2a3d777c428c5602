// Stand-in for Firebase App Check's debug provider: makes each token on the given executor as a random string on this machine; no debug secret is exchanged with a server.
package com.google.firebase.appcheck.debug.internal

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckToken
import java.util.UUID
import java.util.concurrent.Executor

class DebugAppCheckProvider(
    firebaseApp: FirebaseApp,
    debugSecretProvider: Any,
    private val networkExecutor: Executor,
    liteExecutor: Executor,
    blockingExecutor: Executor
) : AppCheckProvider {

    override fun getToken(): Task<AppCheckToken> =
        Tasks.call(networkExecutor) { AppCheckToken("debug-" + UUID.randomUUID()) }
}
