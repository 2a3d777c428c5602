/*
 * Acts as a two-argument load callback that stores the user's templates on
 * MarketplaceAllItemsActivity or logs the error. Each call starts a new coroutine on the main
 * dispatcher, and the shared CallbackGate is released after either outcome.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.MarketTemplate

class MarketTemplatesLoadedHandler(val activity: MarketplaceAllItemsActivity, private val gate: CallbackGate): (List<MarketTemplate>?, HopperAPIError?) -> Unit {
    override operator fun invoke(templates: List<MarketTemplate>?, error: HopperAPIError?) {
        onMarketTemplatesLoaded(templates, error)
    }

    private fun onMarketTemplatesLoaded(templates: List<MarketTemplate>?, error: HopperAPIError?) {
        // Because this runs on Dispatchers.Main, the userTemplates assignment happens on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                print(error)
                // A null errMessage is logged as an empty string.
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                // When error is null the list must be non-null because of !!. The activity
                // receives a new mutable copy of the list.
                activity.userTemplates = templates!!.toMutableList()
            }
            // This call sits outside the if, so both success and error release the gate.
            gate.release()
        }
    }
}
