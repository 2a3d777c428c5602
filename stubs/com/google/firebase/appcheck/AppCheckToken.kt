// Stand-in for Firebase App Check (AppCheckToken): a token made on this machine by the installed provider.
package com.google.firebase.appcheck

class AppCheckToken(val token: String)
