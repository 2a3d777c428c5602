/*
 * Handles the backend's reply to a signal purchase on the main thread: the loader closes first,
 * then an error is logged to Crashlytics and shown in a dialog, or two analytics events are sent
 * and the activity subscribes to the signal.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import alert.AlertDialogManager
import dialog.DialogType
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.Purchase.General.HopperAPIPurchaseResponse
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchaseResultCallback(private val activity: SignalDetailActivity): ((HopperAPIPurchaseResponse?, HopperAPIError?) -> Unit){
    override fun invoke(purchaseResponse: HopperAPIPurchaseResponse?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            LoaderManager.instance.dismissLoader()
            // When errMessage is null, Crashlytics and the dialog both get an empty message.
            if (e != null) {
                FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
                AlertDialogManager.instance.show(DialogType.ERROR, activity, e.errMessage ?: "", activity.getString(R.string.close) , activity.getString(R.string.close)){ _ -> }
            } else {
                // A missing signal id or name is sent as an empty string in both events.
                AnalyticsTracker.instance.logEventWithParams("marketplace_item_purchased_mobile_app", mapOf("ItemType" to "Signal", "SignalId" to (activity.selectedSignal?.id ?: ""), "SignalName" to (activity.selectedSignal?.name ?: "")))
                AnalyticsTracker.instance.logEventWithParams("signal_subsribed_signal_details", mapOf("SignalId" to (activity.selectedSignal?.id ?: ""), "SignalName" to (activity.selectedSignal?.name ?: "")))
                // Subscribing starts only after both events have been logged.
                activity.subscribeToSignal()
            }
        }
    }
}
