/*
 * Registers Play Integrity as the App Check provider for the default Firebase app, so its App
 * Check tokens come from Play Integrity attestation.
 */
package app.debug

import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

object AppCheckInstaller {
    fun installAppCheckProvider() {
        // FirebaseApp.getInstance() throws IllegalStateException if the default app is not yet
        // initialized, so this must run after Firebase initialization.
        val firebaseApp: FirebaseApp = FirebaseApp.getInstance()
        val appCheckInstance: FirebaseAppCheck = FirebaseAppCheck.getInstance( firebaseApp )
        val providerFactory: AppCheckProviderFactory = PlayIntegrityAppCheckProviderFactory.getInstance()
        appCheckInstance.installAppCheckProviderFactory( providerFactory )
    }
}
