/*
 * Handles the outcome of an unsubscribe call on the signal detail screen. In a main-thread
 * coroutine, an error is logged to Crashlytics and shown as an error alert. Otherwise a success
 * alert is shown, and confirming it reloads the signal through UnsubscribeSuccessCloseCallback.
 * Each path dismisses the loader after showing its alert.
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

class UnsubscribeResultHandler(private val activity: SignalDetailActivity) {

     fun onUnsubscribeResult(r: String?, e: HopperAPIError?) {
        // The UI work is moved to Dispatchers.Main, so callers on any thread can deliver the
        // result.
        CoroutineScope(Dispatchers.Main).launch {
            e?.let {
                FirebaseCrashlytics.getInstance().log(it.errMessage ?: "")
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, activity,
                    it.errMessage ?: "",
                    activity.getString(R.string.close),
                    activity.getString(R.string.close),
                    UnsubscribeErrorDismissCallback::onDismissed
                )
                LoaderManager.getInstance().dismissLoader()
                // Stops before the success alert, so a non-null error takes precedence over any r
                // value.
                return@launch
            }
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, activity,
                activity.getString(R.string.unsub_sig_succ),
                activity.getString(R.string.ok),
                activity.getString(R.string.ok),
                UnsubscribeSuccessCloseCallback(activity)::onCloseConfirmed
            )
            LoaderManager.getInstance().dismissLoader()
        }
    }
}
