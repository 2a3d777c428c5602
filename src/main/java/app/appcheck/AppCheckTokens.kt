/*
 * Fetches a Firebase App Check token and hands it to a ResponseListener as a string, either
 * through the provider already installed or after installing the Play Integrity provider. Both
 * paths request the token without forcing a refresh and turn the Task's success, failure or
 * cancellation into an onSuccess or onFailure call. The companion holds one shared, reassignable
 * instance, which getInstance and init both return.
 */
package app.appcheck

import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

class AppCheckTokens {

    fun fetchToken(
        callback: ResponseListener
    ) {
        // Passing false lets Firebase return a cached token that is still valid instead of always
        // fetching a new one.
        val appCheckToken: Task<AppCheckToken> = FirebaseAppCheck.getInstance().getAppCheckToken(false)

        appCheckToken
            .addOnSuccessListener {
                callback.onSuccess(it.token)
            }
            .addOnFailureListener {
                // The failure message includes the exception's string form, so the cause reaches
                // the listener.
                callback.onFailure("Unable to retrieve App Check token: $it")
            }
            .addOnCanceledListener {
                callback.onFailure("Unable to retrieve App Check token.")
            }
    }

    fun fetchTokenWithPlayIntegrity(
        context: Context,
        callback: ResponseListener
    ) {
        // The default FirebaseApp is initialized before FirebaseAppCheck.getInstance is called,
        // and the factory is installed before the token request so that the Play Integrity
        // provider issues it.
        FirebaseApp.initializeApp(/*context=*/ context)
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        val factory = PlayIntegrityAppCheckProviderFactory.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(factory)

        val appCheckToken: Task<AppCheckToken> = firebaseAppCheck.getAppCheckToken(false)

        appCheckToken
            .addOnSuccessListener {
                callback.onSuccess(it.token)
            }
            .addOnFailureListener {
                callback.onFailure("Unable to retrieve App Check token: $it")
            }
            .addOnCanceledListener {
                callback.onFailure("Unable to retrieve App Check token.")
            }
    }

    companion object {
        /**
         * Because this is a var, reassigning it changes what getInstance and init return.
         */
        @JvmField var instance = AppCheckTokens()
        fun getInstance() = instance
        fun init() = instance
    }
}
