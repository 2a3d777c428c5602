/*
 * Handles the outcome of a token reset: it hides the loader, then shows an error dialog that does
 * nothing on dismiss, or a success dialog whose dismissal reloads the owner's position through
 * CloseDcaDialogCallback.
 */
package app.dca2

import alert.AlertDialogManager
import app.auth.LoaderManager
import com.mellavel.R
import dialog.DialogType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class DcaTokenResetCoroutine(private val error: HopperAPIError?, private val owner: OpenPositionDetailDcaFragment) {
    suspend fun run() {
        LoaderManager.getInstance().dismissLoader()
        if (error != null) {
            // An error with no message is logged to Crashlytics as an empty string.
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                owner.context ?: owner.requireContext(),
                error.errMessage ?: "There is an error with this request. The order may already be filled.",
                "Close",
                "Close"
            ) { NoOpDcaDialogCallback.onDismiss(it) }
        } else {
            // Show success and reload after acknowledgement
            val position = owner.position
            // A null position or currency gives an empty string, so every '#' in the message is
            // replaced by the currency, for example BTC, or removed when there is none.
            val currency = position?.currency ?: ""
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS,
                owner.context ?: owner.requireContext(),
                (owner.context ?: owner.requireContext()).getString(R.string.dca_resetted_token).replace(
                    "#",
                    currency
                ),
                (owner.context ?: owner.requireContext()).getString(R.string.ok),
                (owner.context ?: owner.requireContext()).getString(R.string.ok)
            ) { CloseDcaDialogCallback(owner).onDismiss(it) }
        }
    }
}
