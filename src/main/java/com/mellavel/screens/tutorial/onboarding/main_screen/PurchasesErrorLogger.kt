/*
 * Records a store products error in Crashlytics and in the Android log, using the same GetPrices
 * tag as the price exception logger.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.PurchasesError

class PurchasesErrorLogger(private val error: PurchasesError) {
    suspend operator fun invoke() {
        FirebaseCrashlytics.getInstance().log("$error")
        Log.e("GetPrices", "Error fetching products: ${error.message}")
    }
}
