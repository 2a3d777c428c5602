package app.dca2

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.HopperPosition

// Completion callback for requests returning an updated position; handles the result on the main thread
class PositionResultCallback(private val owner: OpenPositionDetailDcaFragment) {
    /**
     * Both values are passed on unchanged. The handler updates fragment state and shows dialogs,
     * so it runs on Dispatchers.Main.
     */
    fun onResult(position: HopperPosition?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            PositionResultCoroutine(
                error,
                owner,
                position
            ).run()
        }
    }
}
