/*
 * Acts as a callback for a marketplace template load. On the main dispatcher it either logs the
 * error or stores a mutable copy of the templates as activity.marketTemplates, and it releases the
 * gate last on both paths.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.MarketplaceTemplate

class TemplatesLoadedHandler(val activity: MarketplaceAllItemsActivity, private val gate: CallbackGate): (List<MarketplaceTemplate>?, HopperAPIError?) -> Unit {
    override operator fun invoke(templates: List<MarketplaceTemplate>?, error: HopperAPIError?) {
        onTemplatesLoaded(templates, error)
    }

    private fun onTemplatesLoaded(templates: List<MarketplaceTemplate>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            // The error takes priority, so any list passed along with it is ignored.
            if (error != null) {
                print(error)
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                // The templates must be non-null when error is null, because of !!.
                activity.marketTemplates = templates!!.toMutableList()
            }
            gate.release()
        }
    }
}
