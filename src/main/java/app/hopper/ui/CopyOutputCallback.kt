/*
 * Receives hopper outputs from an SDK call and, on the main thread, stores them on the fragment.
 * It sets a fixed title and shows the first output's log as the state description. An error is
 * printed and dismisses the loader.
 */
package app.hopper.ui

import app.auth.LoaderManager
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CopyOutputCallback(
    private val fragment: PositionsDashboardFragment
) {

    fun onResult(result: List<HopperOutput>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                println(error)
                LoaderManager.getInstance().dismissLoader()
            } else {
                // clear() empties the old list object itself, so anything else still holding that
                // list sees it empty.
                fragment.outputs.clear()
                fragment.outputs = result.orEmpty().toMutableList()
                fragment.hopperStateTitle.text = "Copy Bot Output"
                // An empty or null result leaves the description with its previous text.
                if (fragment.outputs.size != 0) {
                    fragment.hopperStateDescription.text = fragment.outputs.first().logOutput
                }
            }
        }
    }
}
