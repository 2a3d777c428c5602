/*
 * Requests a hold on one open position of the current hopper through PelmelixHopper and reports
 * the result in a dialog. The SDK callback is moved onto the main dispatcher, where the loader is
 * dismissed. It then shows either the API error message, which is also logged to Crashlytics, or
 * the open_hold_success string. Tapping OK on success closes the fragment's dialog and sends the
 * positions-changed local broadcast, so any receiver registered for it can refresh.
 */
package app.openposition

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import alert.AlertDialogManager
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.PelmelixHopper
import unnamed.HopperPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun holdOnePositionCoroutine(position: HopperPosition?, overview: PositionOverviewFragment) {
    // The hopper id is empty when no hopper is loaded, and the position id is 0 when the position
    // is null. A position id that is not numeric throws from parseInt.
    PelmelixHopper.holdOnePosition(
        HopperSession.instance.hopper?.id.orEmpty(),
        Integer.parseInt(position?.id ?: "0"),
        { response: String?, error: HopperAPIError? ->
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    println(error)
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    // A null errMessage falls back to a fixed text, and Crashlytics then gets an
                    // empty log line.
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        overview.activity,
                        error.errMessage
                            ?: "There is an error with this request. The order may already be filled.",
                        overview.context?.getString(R.string.close),
                        overview.context?.getString(R.string.close)
                    ) { result ->
                    }
                } else {
                    println("Open position Hold success")
                    AlertDialogManager.getInstance().show(
                        DialogType.SUCCESS,
                        overview.activity,
                        overview.context?.getString(R.string.open_hold_success),
                        overview.context?.getString(R.string.ok),
                        overview.context?.getString(R.string.ok)
                    ) { okay ->
                        overview.dialogFragment?.dismiss()
                        LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(Intent(AppConfig.positionsChangedEvent))
                    }
                }
            }
        })
}
