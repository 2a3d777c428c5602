/*
 * Handles a market-strategies result on the main dispatcher, either logging the error to
 * Crashlytics or storing a mutable copy of the list as the activity's marketStrategies.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import app.progress.CallbackGate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.MarketStrategy

class StrategiesCallback(private val activity: MarketplaceAllItemsActivity, private val gate: CallbackGate): (List<MarketStrategy>?, HopperAPIError?) -> Unit {

    override fun invoke(strategies: List<MarketStrategy>?, error: HopperAPIError?) {
        onStrategiesLoaded(strategies, error)
    }

    fun onStrategiesLoaded(strategies: List<MarketStrategy>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                print(error)
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                // Assumes the list is non-null whenever no error was passed.
                activity.marketStrategies = strategies!!.toMutableList()
            }



            // Released whether or not loading succeeded, so a failed request still lets the
            // waiting code go on.
            gate.release()
        }
    }
}
