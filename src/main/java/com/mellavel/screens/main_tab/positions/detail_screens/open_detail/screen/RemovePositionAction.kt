/*
 * Removes one open position through PelmelixHopper and reports the result on the open position
 * detail screen. The call takes the current session hopper's id and the position's id converted to
 * Int, and it answers through a callback whose second argument is the error. That callback hops to
 * the main thread, hides the loader and picks a dialog by whether an error came back. Success
 * leads to finishing the screen and broadcasting positionsChangedEvent once the user taps OK,
 * while failure leaves the screen open.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import alert.AlertDialogManager
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.HopperPosition

/**
 * Open position – Remove.
 */
class RemovePositionAction(
    private val position: HopperPosition?,
    private val screen: OpenPositionDetailScreen
) {
    suspend operator fun invoke() {
        PelmelixHopper.removeOnePosition(
            HopperSession.accessor.getInstance().hopper?.id ?: "",
            position?.id?.toInt() ?: 0
        ) { _, error ->
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                // On failure, errMessage goes to the Crashlytics log and into the dialog, and a
                // fixed fallback text replaces it when null; the close labels come from string
                // resources.
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR, screen,
                        error.errMessage
                            ?: "There is an error with this request. The order may already be filled.",
                        screen.getString(R.string.close),
                        screen.getString(R.string.close),
                        RemoveDismissListener
                    )
                } else {
                    println("Open position Remove success")
                    val appContext = screen
                    AlertDialogManager.getInstance().show(
                        DialogType.SUCCESS, appContext,
                        appContext.getString(R.string.open_remove_success),
                        appContext.getString(R.string.ok),
                        appContext.getString(R.string.ok)
                    ) {
                        // Deferred to the dialog's dismissal, so the screen stays visible until
                        // the success message is acknowledged and listeners hear of the change
                        // only afterwards.
                        screen.finish()
                        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
                            .sendBroadcast(Intent(AppConfig.positionsChangedEvent))
                    }
                }
            }
        }
    }
}
