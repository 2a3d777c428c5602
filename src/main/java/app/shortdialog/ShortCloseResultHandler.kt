/*
 * Reacts to a finished close request: it first clears the loader, then shows either an error
 * dialog or a success dialog depending on whether error is null. An error is logged to Crashlytics
 * and shown with a fixed resource text rather than the server's message, and its dialog result
 * goes to ShortCloseNoOpCallback. A success shows the close-success text with an OK label, and its
 * result goes to ShortCloseDismissCallback, which dismisses the sheet and broadcasts the change.
 */
package app.shortdialog

import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

data class ShortCloseResultHandler(
    val error: HopperAPIError?,
    val fragment: ShortDetailOverviewFragment
) {
    fun run() {
        // Runs before the branch, so the loader is cleared on both success and failure.
        LoaderManager.getInstance().dismissLoader();
        if (error != null) {
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            // Both button texts use the close string; each text falls back to requireContext only
            // when context is null.
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                fragment.activity,
                fragment.context?.getString(R.string.there_is_err_req_order_filled)
                    ?: fragment.requireContext().getString(R.string.there_is_err_req_order_filled),
                fragment.context?.getString(R.string.close)
                    ?: fragment.requireContext().getString(R.string.close),
                fragment.context?.getString(R.string.close)
                    ?: fragment.requireContext().getString(R.string.close),
                ShortCloseNoOpCallback::onEvent
            )
        } else {
            println("Short position Close success")
            // Unlike the error branch, the third text is null and the result callback dismisses
            // the sheet.
            AlertDialogManager.getInstance()
                .show(
                    DialogType.SUCCESS,
                    fragment.activity,
                    fragment.context?.getString(R.string.short_close_success)
                        ?: fragment.requireContext()
                            .getString(R.string.short_close_success),
                    fragment.context?.getString(R.string.ok)
                        ?: fragment.requireContext().getString(R.string.ok),
                    null,
                    ShortCloseDismissCallback(fragment)::dismissSheet
                )
        }
    }
}
