/*
 * Follows the same flow as SignalsLoadedHandler, but it runs on the main dispatcher and writes to
 * userSignals instead of marketSignals.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.MarketSignal

class SignalsLoadedMainHandler(val activity: MarketplaceAllItemsActivity, private val gate: CallbackGate): (List<MarketSignal>?, HopperAPIError?) -> Unit {
    override operator fun invoke(signals: List<MarketSignal>?, error: HopperAPIError?) {
        onSignalsLoaded(signals, error)
    }

    private fun onSignalsLoaded(signals: List<MarketSignal>?, error: HopperAPIError?) {
        // The main dispatcher keeps the userSignals write on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                print(error)
                // Crashlytics receives the message, or an empty string when errMessage is null.
                // The print above only writes to standard output.
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                activity.userSignals = signals!!.toMutableList()
            }
            // The gate is released whether the load failed or succeeded.
            gate.release()
        }
    }
}
