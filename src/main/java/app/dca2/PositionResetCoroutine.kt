/*
 * Handles a position reset's outcome while the owner is still added: the loader is hidden, then an
 * error is logged and shown with a no-op dismissal, or a success message is shown whose dismissal
 * reloads the position.
 */
package app.dca2

import alert.AlertDialogManager
import app.auth.LoaderManager
import com.mellavel.R
import dialog.DialogType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PositionResetCoroutine(private val error: HopperAPIError?, private val owner: OpenPositionDetailDcaFragment) {
    suspend fun run() {
        LoaderManager.getInstance().dismissLoader()
        if (error != null) {
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                owner.context ?: owner.requireContext(),
                error.errMessage ?: "There is an error with this request. The order may already be filled.",
                "Close",
                "Close"
            ) { ResetErrorDismissCallback.accept(it) }
        } else {
            // Show success and reload after acknowledgement
            val position = owner.position
            // Every '#' in the message becomes the currency, for example ETH, or is removed when
            // position or currency is null.
            val currency = position?.currency ?: ""
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS,
                owner.context ?: owner.requireContext(),
                (owner.context ?: owner.requireContext()).getString(
                    R.string.dca_resetted_pos
                ).replace("#", currency),
                (owner.context ?: owner.requireContext()).getString(R.string.ok),
                (owner.context ?: owner.requireContext()).getString(R.string.ok)
            ) { ReloadAfterDismissCallback(owner).accept(it) }
        }
    }
}
