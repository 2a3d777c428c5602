/*
 * Builds an App Check provider from the Firebase debug provider class, using a two-thread pool and
 * the secret source in DebugSecretProviderHolder.
 */
package app.debug

import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.debug.internal.DebugAppCheckProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DebugProviderFactory : AppCheckProviderFactory {

    override fun create(firebaseApp: FirebaseApp): AppCheckProvider {
        // Core and max size are both 2, so the 60-second keep-alive never ends these threads, and
        // the unbounded queue holds extra tasks rather than rejecting them.
        val fakeExecutor = ThreadPoolExecutor(
            2, 2,
            60L, TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            PlainThreadFactory()
        )
        // One pool fills all three executor slots, so all of the provider's work shares those two
        // threads.
        return DebugAppCheckProvider(
            firebaseApp,
            DebugSecretProviderHolder(),
            fakeExecutor,
            fakeExecutor,
            fakeExecutor
        )
    }
}
