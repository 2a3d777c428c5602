/*
 * Handles the reply to a reserve request. On the main dispatcher it first hides the loader. An
 * error shows an alert whose result ReserveIgnoreResultAction ignores. Success shows a fixed
 * message whose ReserveDismissAndBroadcastAction closes the fragment's dialog and broadcasts the
 * positions change.
 */
package app.openposition

import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.auth.LoaderManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReservePositionCallback(private val fragment: PositionOverviewFragment) :
    (String?, HopperAPIError?) -> Unit {
    override fun invoke(s: String?, e: HopperAPIError?) {
        // The main dispatcher is needed because the loader, alerts and fragment context are all
        // UI.
        CoroutineScope(Dispatchers.Main).launch {
            LoaderManager.getInstance().dismissLoader()
            // Only a non-null error counts as failure; the result string s is never read.
            if (e != null) {
                // Crashlytics logs an empty string if the error has no message, while the alert
                // shows the fallback text below.
                FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, fragment.getActivity(),
                    e.errMessage
                        ?: "There is an error with this request. The order may already be filled.",
                    fragment.context?.getString(R.string.close),
                    fragment.context?.getString(R.string.close),
                    ReserveIgnoreResultAction
                )
            } else {
                println("Open position Reserved success")

                // Both button labels are R.string.ok, and either one ends in the
                // dismiss-and-broadcast action.
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    fragment.getActivity(),
                    "Open position successfully reserved",
                    fragment.context?.getString(R.string.ok),
                    fragment.context?.getString(R.string.ok),
                    ReserveDismissAndBroadcastAction(fragment)
                )
            }
        }
    }
}
