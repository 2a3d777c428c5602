/*
 * Handles a filtered-strategies result by switching to the main dispatcher, then either logging
 * the error to Crashlytics or copying the list into the activity's userStrategies.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import app.progress.CallbackGate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.Strategy

class FilteredStrategiesCallback(private val activity: MarketplaceAllItemsActivity, private val gate: CallbackGate): (List<Strategy>?, HopperAPIError?) -> Unit {

    override fun invoke(strategies: List<Strategy>?, error: HopperAPIError?) {
        onFilteredStrategiesLoaded(strategies, error)
    }

    fun onFilteredStrategiesLoaded(strategies: List<Strategy>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                print(error)
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                // Assumes a non-null list whenever error is null.
                activity.userStrategies = strategies!!.toMutableList()
            }

            // Runs on both branches, so whatever waits on the gate continues even when loading
            // failed.
            gate.release()
        }
    }
}
