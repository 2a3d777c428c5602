/*
 * Shows the outcome of reserving an open position, given the error returned by that request, or
 * null when it succeeded. invoke first hides the loader and then shows either an error dialog or a
 * success dialog on the detail screen. No thread switch happens here, so the caller must run
 * invoke on the main thread. When the success dialog is dismissed, the screen finishes and
 * positionsChangedEvent is broadcast locally.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import alert.AlertDialogManager
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/** Dialog para resultado de reserve position. */
class ReserveResultDialog(
    private val error: HopperAPIError?,
    private val screen: OpenPositionDetailScreen
) {
    suspend operator fun invoke() {
        LoaderManager.getInstance().dismissLoader()
        if (error != null) {
            // A non-null error counts as failure, whatever else the request returned; its message
            // is logged and shown, or a fixed text when null.
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            AlertDialogManager.getInstance().show(
                DialogType.ERROR, screen,
                error.errMessage
                    ?: "There is an error with this request. The order may already be filled.",
                "Close",
                "Close",
                ReserveDismissListener
            )
        } else {
            println("Open position Reserved success")
            val appContext = screen
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, appContext,
                "Open position successfully reserved",
                appContext.getString(R.string.ok),
                appContext.getString(R.string.ok)
            ) {
                // Closing the screen and broadcasting happen only after the user dismisses the
                // success dialog.
                screen.finish()
                LocalBroadcastManager.getInstance(BaseApplication.getInstance())
                    .sendBroadcast(Intent(AppConfig.positionsChangedEvent))
            }
        }
    }
}
