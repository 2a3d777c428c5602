/*
 * Handles the reply to an exchange-list request as a function object taking the list and an error:
 * it switches to the main thread, stores the list on the activity or logs the error, then releases
 * the gate.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import app.analytics.MarketUtils
import app.progress.CallbackGate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.Exchange

class ExchangeListCallback(
    private val activity: SignalDetailActivity,
    private val gate: CallbackGate
) : (List<Exchange>?, HopperAPIError?) -> Unit {

    override fun invoke(exchanges: List<Exchange>?, e: HopperAPIError?) {
        onExchangesLoaded(exchanges, e)
    }

    private fun onExchangesLoaded(exchanges: List<Exchange>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                MarketUtils.instance.logInfo(e.toString())
                FirebaseCrashlytics.getInstance().log(e.errMessage.orEmpty())
            } else {
                // A successful reply with a null list is stored as an empty list.
                activity.exchanges = exchanges.orEmpty()
            }
            // Runs after either branch, so the gate is released when the request fails too.
            gate.release()
        }
    }
}
