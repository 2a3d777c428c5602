/*
 * Turns a split result into UI feedback: the loader is dismissed, then a non-null error is logged
 * and shown in an error dialog, otherwise a success dialog appears whose callback is a
 * PositionResultDismissHandler for the fragment.
 */
package app.openposition

import app.auth.LoaderManager
import alert.AlertDialogManager
import dialog.DialogType
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Processes the server response inside the coroutine on Main thread.
 */
class SplitResultHandler(
    private val error: HopperAPIError?,
    private val fragment: PositionOverviewFragment
) {
    fun handle() {
        // Dismissed before either dialog is shown.
        LoaderManager.getInstance().dismissLoader()

        if (error != null) {
            println(error)
            // A null errMessage logs an empty line to Crashlytics, and the dialog falls back to
            // the fixed title text.
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            AlertDialogManager.getInstance().show(
                type = DialogType.ERROR,
                context = fragment.activity,
                title = error.errMessage ?: "There is an error with this request. The order may already be filled.",
                buttonText = "Close",
                cancelText = "Close",
                callback = NoOpResultHandler
            )
        } else {
            println("Open position Split success")
            AlertDialogManager.getInstance().show(
                type = DialogType.SUCCESS,
                context = fragment.activity,
                title = "Open position is successfully split!",
                buttonText = "Ok",
                cancelText = "Ok",
                callback = PositionResultDismissHandler(fragment)
            )
        }
    }
}
