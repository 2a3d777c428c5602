// Stand-in for Firebase App Check (AppCheckProviderFactory): builds the provider FirebaseAppCheck asks for tokens.
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory {
    fun create(firebaseApp: FirebaseApp): AppCheckProvider
}
