/*
 * Applies a position request's result: the loader is hidden on both paths, an error shows a
 * dialog, and success stores the position on the owner, null included, then calls
 * refreshDcaDetails.
 */
package app.dca2

import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.HopperPosition

class PositionResultCoroutine(
    private val error: HopperAPIError?,
    private val owner: OpenPositionDetailDcaFragment,
    private val position: HopperPosition?
) {
    suspend fun run() {
        if (error != null) {
            LoaderManager.getInstance().dismissLoader()
            // With no context the error dialog is skipped, not forced through requireContext as
            // the reset handlers do.
            val ctx = owner.context ?: return
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                ctx,
                error.errMessage ?: "There is an error with this request. The order may already be filled.",
                "Close",
                "Close"
            ) { ErrorDismissCallback.accept(it) }
        } else {
            LoaderManager.getInstance().dismissLoader()
            owner.position = position
            OpenPositionDetailDcaFragment.refreshDcaDetails(
                owner
            )
        }
    }
}
