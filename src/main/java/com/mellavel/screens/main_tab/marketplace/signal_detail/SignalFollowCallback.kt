/*
 * Handles the reply to a signal-list request on the main thread: it sets the activity's
 * subscription flag by looking for s among the returned signal ids, or logs the error, then
 * releases the gate.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import app.progress.CallbackGate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.MarketSignal

class SignalFollowCallback(
    private val activity: SignalDetailActivity,
    private val gate: CallbackGate,
    private val s: String
) : (List<MarketSignal>?, HopperAPIError?) -> Unit {

    override fun invoke(signals: List<MarketSignal>?, e: HopperAPIError?) {
        onSignalsLoaded(signals, e)
    }

    private fun onSignalsLoaded(signals: List<MarketSignal>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            // On error the flag is not written, so the activity keeps its previous value.
            if (e != null) {
                print(e)
                FirebaseCrashlytics.getInstance().log(e.errMessage.orEmpty())
            } else {
                // subscribed when the returned signals contain this signal's id
                val isSubscribed = signals.orEmpty().any { it?.signalId == s }
                activity.isSubscribed = isSubscribed
            }
            // Reached after both branches, so the gate is released whether or not the request
            // failed.
            gate.release()
        }
    }
}
