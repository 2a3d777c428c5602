/*
 * Handles a tap on a dialog action by asking the hopper SDK to make the session's current hopper
 * the default, with a loader on screen while the request runs. onAction starts the request in an
 * IO coroutine and passes completion as the callback. completion switches to the main thread and
 * hides the loader. On success it shows a success dialog and then refetches the hopper through
 * completeTask; an error only dismisses the loader.
 */
package app.hopper.ui

import alert.AlertDialogManager
import app.analytics.HopperSession
import app.auth.LoaderManager
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogResult
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class ActionTapListener(
    private val fragment: PositionsDashboardFragment
) {

    fun onAction(action: DialogResult) {
        // Any other result, such as a cancel, returns before a loader or request is started.
        if (action != DialogResult.ACTION_TAPPED) return

        // Clears any loader already on screen before the new one is shown.
        LoaderManager.getInstance().dismissLoader()
        CoroutineScope(Dispatchers.IO).launch {
            LoaderManager.getInstance()
                .showLoader(fragment.context ?: fragment.requireActivity())
            // A missing hopper or id is sent as an empty string rather than stopping the call.
            val hopperId = HopperSession.accessor.getInstance().hopper?.id.orEmpty()
            PelmelixHopper.setHopperAsDefault(hopperId, ::completion)
        }
    }

    private fun completion(result: String?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            LoaderManager.getInstance().dismissLoader()
            // An error ends here with no dialog and no refetch.
            if (error != null) return@launch
            val context = fragment.context
            // The dialog needs a context, so a detached fragment skips it. Both button texts use
            // the same "ok" string, and the callback ignores the result.
            if (context != null) AlertDialogManager.getInstance().show(
                type = DialogType.SUCCESS,
                context = fragment.context,
                title = fragment.context?.getString(R.string.successfully_updated),
                buttonText = context.getString(R.string.ok),
                cancelText = context.getString(R.string.ok),
                callback = { _ -> }
            )
            // Runs after a success even when no dialog was shown, so the session reloads its
            // hopper.
            completeTask()
        }
    }

    private fun completeTask() {
        HopperSession.accessor.getInstance().fetchHopper()
    }
}
