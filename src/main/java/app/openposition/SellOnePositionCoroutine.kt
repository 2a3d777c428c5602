/*
 * Places a sell order for one position of the session's hopper and tells the user how it went. The
 * PelmelixHopper callback moves onto the main thread, hides the loader, then shows an error or
 * success alert. The fragment's dialog is dismissed and the positions-changed broadcast is sent
 * only from the success alert's callback.
 */
package app.openposition

import android.content.Intent
import alert.AlertDialogManager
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
 * A null position falls back to id "0"; an id that is not numeric makes toInt throw
 * NumberFormatException before any request is made.
 */
fun PositionOverviewFragment.sellOnePositionCoroutine(pos: HopperPosition?) =
    PelmelixHopper.sellOnePosition(HopperSession.getInstance().getHopper()?.getId() ?: "",
        (pos?.getId() ?: "0").toInt(), true) { serializer, error ->
        CoroutineScope(Dispatchers.Main).launch {
            // Dispatchers.Main is needed because the loader and alerts touch views; the loader is
            // hidden in both branches.
            LoaderManager.getInstance().dismissLoader()
            if (error != null) {
                // Crashlytics gets an empty string when the message is null, while the alert shows
                // a fixed fallback text.
                FirebaseCrashlytics.getInstance().log(error.getErrMessage() ?: "")
                AlertDialogManager.getInstance().show(DialogType.ERROR,
                    activity,
                    error.getErrMessage()
                        ?: "There is an error with this request. The order may already be filled.",
                    context?.getString(R.string.close),
                    context?.getString(R.string.close)) {
                }
            } else {
                println("Open position Sell success")
                AlertDialogManager.getInstance().show(DialogType.SUCCESS,
                    activity,
                    "Sell order is successfully placed for your open position. It might take few minutes to take effect on dashboard",
                    context?.getString(
                        R.string.ok
                    ),
                    context?.getString(
                        R.string.ok
                    )) {
                    dialogFragment?.dismiss()
                    LocalBroadcastManager.getInstance(BaseApplication.getInstance())
                        .sendBroadcast(Intent(AppConfig.getPositionsChangedEvent()))
                }
            }
        }
    }
