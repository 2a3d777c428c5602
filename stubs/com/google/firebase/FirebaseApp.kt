// Stand-in for Firebase (FirebaseApp): the one default app of this process; nothing is contacted.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private var defaultApp: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            defaultApp ?: FirebaseApp().also { defaultApp = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("The default FirebaseApp is not initialized: call FirebaseApp.initializeApp(context) first.")
    }
}
