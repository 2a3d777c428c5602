package app.dca2

import app.auth.LoaderManager
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Completion callback for the position reset; handles the result on the main thread
class PositionResetCallback(private val owner: OpenPositionDetailDcaFragment) {
    fun onResult(data: String?, error: HopperAPIError?) {
        // The handler dismisses the loader, shows dialogs and reads the fragment's context, so it
        // runs on Dispatchers.Main.
        CoroutineScope(Dispatchers.Main).launch {
            if (owner.isAdded) {
                PositionResetCoroutine(error, owner).run()
            } else {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }
}
