/*
 * Records a price fetch exception in Crashlytics as its full string form, and in the Android log
 * under the GetPrices tag.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PriceFetchErrorLogger(private val exception: Exception) {
    suspend operator fun invoke() {
        FirebaseCrashlytics.getInstance().log("$exception")
        Log.e("GetPrices", "Exception: ${exception.message}")
    }
}
