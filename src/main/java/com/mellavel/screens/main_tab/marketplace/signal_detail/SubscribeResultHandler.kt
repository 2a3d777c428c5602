/*
 * Handles the outcome of a subscribe call on the signal detail screen, on the main thread. The
 * loader is cleared first. An error is then logged to Crashlytics and shown in an alert. On
 * success an analytics event is recorded for the selected signal, and the activity's
 * subscribeToSignal is called, without a success alert.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SubscribeResultHandler(private val activity: SignalDetailActivity) {

     fun onSubscribeResult(r: String?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            // Dismissed before branching, so the error and success paths both clear the loader
            // once.
            LoaderManager.getInstance().dismissLoader()
            e?.let {
                FirebaseCrashlytics.getInstance().log(it.errMessage ?: "")
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, activity,
                    it.errMessage ?: "",
                    activity.getString(R.string.close),
                    activity.getString(R.string.close),
                    SubscribeErrorDismissCallback::onDismissed
                )
                // Leaving early means a failed subscribe records no analytics event and never
                // calls subscribeToSignal.
                return@launch
            }
             print(r ?: "")
            // SignalId and SignalName become empty strings when the activity has no
            // selectedSignal.
            AnalyticsTracker.getInstance().logEvent(
                "signal_subsribed_signal_details",
                mapOf(
                    "SignalId" to (activity.selectedSignal?.id ?: ""),
                    "SignalName" to (activity.selectedSignal?.name ?: "")
                )
            )
            activity.subscribeToSignal()
        }
    }
}
