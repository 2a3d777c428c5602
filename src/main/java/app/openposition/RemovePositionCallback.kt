/*
 * Handles the reply to a remove request. Work moves to the main dispatcher and hides the loader
 * first. An error shows an alert whose result RemoveIgnoreResultAction ignores. Success shows an
 * alert whose RemoveDismissAndBroadcastAction closes the fragment's dialog and broadcasts the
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

class RemovePositionCallback(private val fragment: PositionOverviewFragment) :
    (String?, HopperAPIError?) -> Unit {
    override fun invoke(s: String?, e: HopperAPIError?) {
        // The main dispatcher is needed because the loader, alerts and fragment context are all
        // UI.
        CoroutineScope(Dispatchers.Main).launch {
            LoaderManager.getInstance().dismissLoader()
            // Only a non-null error counts as failure; the result string s is unused.
            if (e != null) {
                FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, fragment.getActivity(),
                    e.errMessage
                        ?: "There is an error with this request. The order may already be filled.",
                    fragment.context?.getString(R.string.close),
                    fragment.context?.getString(R.string.close),
                    RemoveIgnoreResultAction
                )
            } else {
                println("Open position Remove success")

                // Unlike release and reserve, this success text comes from a string resource, and
                // the two buttons differ: ok and close.
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    fragment.getActivity(),
                    fragment.context?.getString(R.string.open_remove_success),
                    fragment.context?.getString(R.string.ok),
                    fragment.context?.getString(R.string.close),
                    RemoveDismissAndBroadcastAction(fragment)
                )
            }
        }
    }
}
