/*
 * Shows the Hold outcome. It dismisses the loader in both cases, then shows either a success
 * dialog whose close finishes the screen through HoldFinishCallback, or an error dialog whose
 * close does nothing and keeps the screen open.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/** Dismiss loader, then show either error or success dialog. */
internal class HoldResultHandler(
    private val error: HopperAPIError?,
    private val screen: OpenPositionDetailScreen
) {
    fun run() {
        LoaderManager.getInstance().dismissLoader()
        // A null error is the only success signal, so any error object goes to the error branch,
        // even one without a message.
        when (error) {
            null -> {
                println("Open position Hold success")
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    screen,
                    screen.getString(R.string.open_hold_success),
                    screen.getString(R.string.ok),
                    screen.getString(R.string.ok),
                    HoldFinishCallback(screen)
                )
            }
            else -> {
                // Prints the whole error object, while Crashlytics gets only its message, logged
                // as an empty string when missing.
                println(error)
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.log(error.errMessage ?: "")
                // Without a message, the dialog falls back to the fixed text below.
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR,
                    screen,
                    error.errMessage
                        ?: "There is an error with this request. The order may already be filled.",
                    "Close",
                    "Close",
                    HoldDismissCallback
                )
            }
        }
    }
}
