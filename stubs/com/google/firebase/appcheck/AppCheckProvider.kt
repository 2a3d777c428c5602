// Stand-in for Firebase App Check (AppCheckProvider): what makes the tokens; the providers here make them locally.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task

interface AppCheckProvider {
    fun getToken(): Task<AppCheckToken>
}
