/*
 * Reacts to a finished release request: it first clears the loader, then branches on whether error
 * is null. An error is logged to Crashlytics and shown with the error's own message, and its
 * dialog result goes to ShortReleaseNoOpCallback. A success shows the release-success text with an
 * OK label, and its result goes to ShortReleaseDismissCallback, which dismisses the sheet and
 * sends a positions-changed broadcast.
 */
package app.shortdialog

import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

data class ShortReleaseResultHandler(
    val error: HopperAPIError?,
    val fragment: ShortDetailOverviewFragment
) {
    fun run() {
        // Runs before the branch, so the loader is cleared on both success and failure.
        LoaderManager.getInstance().dismissLoader()
        if (error != null) {
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            // The server message is shown when present, otherwise a fixed English sentence; each
            // resource text falls back to requireContext only when context is null.
            AlertDialogManager.getInstance()
                .show(
                    DialogType.ERROR,
                    fragment.activity,
                    error.errMessage
                        ?: "There is an error with this request. The order may already be filled.",
                    fragment.context?.getString(R.string.close)
                        ?: fragment.requireContext().getString(R.string.close),
                    fragment.context?.getString(R.string.close)
                        ?: fragment.requireContext().getString(R.string.close),
                    ShortReleaseNoOpCallback::onEvent
                )
        } else {
            println("Short position Release success")
            // Unlike the error branch, the third text is null and the result callback dismisses
            // the sheet.
            AlertDialogManager.getInstance()
                .show(
                    DialogType.SUCCESS,
                    fragment.activity,
                    fragment.context?.getString(R.string.short_release_success)
                        ?: fragment.requireContext()
                            .getString(R.string.short_release_success),
                    fragment.context?.getString(R.string.ok)
                        ?: fragment.requireContext().getString(R.string.ok),
                    null,
                    ShortReleaseDismissCallback(fragment)::dismissSheet
                )
        }
    }
}
