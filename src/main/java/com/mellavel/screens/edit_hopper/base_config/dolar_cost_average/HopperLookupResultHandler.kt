/*
 * Receives a hopper lookup's outcome, either a hopper or an error, and passes both to a new
 * HopperSubscriptionGate inside a coroutine on the main dispatcher.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.Hopper

class HopperLookupResultHandler(
    private val activity: PositionsEditHopperDollarCostAverageActivity
) {
    fun onHopperResult(hopper: Hopper?, error: HopperAPIError?) {
        // The result is applied to the UI on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            // A fresh gate is built per result, so no state carries between lookups.
            HopperSubscriptionGate(error, hopper, activity).execute()
        }
    }
}
