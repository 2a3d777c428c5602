/*
 * Shows the outcome of a remove request once it returns: the loader is dismissed first, then an
 * error alert with the API message or a success alert appears. Errors are also logged to
 * Crashlytics and close with no follow-up action. The success alert's callback dismisses the sheet
 * and broadcasts the change.
 */
package app.shortdialog

import app.auth.LoaderManager
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class ShowRemoveResultCoroutine(val error : HopperAPIError?, private val overview: ShortDetailOverviewFragment){
    fun run(){
        LoaderManager.instance().dismissLoader()
        if(error != null){
            FirebaseCrashlytics.getInstance().log(error.errMessage?:"")
            // Falls back to a default message when the error has none.
            AlertDialogManager.instance().show(DialogType.ERROR,overview.activity, error.errMessage?:"There is an error with this request. The order may already be filled.", (overview.context?:overview.requireContext()).getString(
                R.string.close), (overview.context?:overview.requireContext()).getString(R.string.close),
                NoopResultHandler)
        } else {
            println("Short position Remove success")
            AlertDialogManager.instance().show(DialogType.SUCCESS,overview.activity, overview.context?.getString(R.string.short_remove_success), (overview.context?:overview.requireContext()).getString(R.string.ok), null,
                DismissSheetCallback(overview)
            )

        }
    }
}
