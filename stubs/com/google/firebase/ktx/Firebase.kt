// Stand-in for Firebase's ktx entry point: the receiver of the Kotlin extensions (Firebase.remoteConfig).
package com.google.firebase.ktx

object Firebase
