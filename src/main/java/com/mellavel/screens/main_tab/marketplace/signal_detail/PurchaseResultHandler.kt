/*
 * Turns the outcome of a signal purchase call into feedback on the signal detail screen. Inside a
 * main-thread coroutine, an error is logged to Crashlytics and shown as an error alert. Otherwise
 * a success alert appears, and confirming it reloads the signal through
 * PurchaseSuccessCloseCallback. The loader is dismissed on both paths, after the alert is shown.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchaseResultHandler(private val activity: SignalDetailActivity) {

     fun onPurchaseResult(r: String?, e: HopperAPIError?) {
        // Dialog and loader calls run on Dispatchers.Main whatever thread invokes this callback.
        CoroutineScope(Dispatchers.Main).launch {
            e?.let {
                FirebaseCrashlytics.getInstance().log(it.errMessage ?: "")
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, activity,
                    it.errMessage ?: "",
                    activity.getString(R.string.close),
                    activity.getString(R.string.close),
                    PurchaseErrorDismissCallback::onDismissed
                )
                LoaderManager.getInstance().dismissLoader()
                // Returning here skips the success alert, so a non-null error wins even if r is
                // also set.
                return@launch
            }
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, activity,
                activity.getString(R.string.purchase_sig_succ),
                activity.getString(R.string.ok),
                activity.getString(R.string.ok),
                PurchaseSuccessCloseCallback(activity)::onCloseConfirmed
            )
            LoaderManager.getInstance().dismissLoader()
        }
    }
}
