/*
 * Acts as a callback that either stores loaded signals in the activity's marketSignals or logs the
 * error to Crashlytics, and then releases the shared CallbackGate.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.MarketSignal

class SignalsLoadedHandler(val activity: MarketplaceAllItemsActivity, private val gate: CallbackGate): (List<MarketSignal>?, HopperAPIError?) -> Unit {
    override operator fun invoke(signals: List<MarketSignal>?, error: HopperAPIError?) {
        onSignalsLoaded(signals, error)
    }

    private fun onSignalsLoaded(signals: List<MarketSignal>?, error: HopperAPIError?) {
        // This uses Dispatchers.IO, unlike the other load handlers, so marketSignals is assigned
        // off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            if (error != null) {
                print(error)
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                // A null error requires a non-null list here, as !! demands. toMutableList hands
                // the activity a new list.
                activity.marketSignals = signals!!.toMutableList()
            }
            // This runs on both the error path and the success path.
            gate.release()
        }
    }
}
