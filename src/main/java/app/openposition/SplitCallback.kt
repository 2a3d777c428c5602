/*
 * Receives the result of the SDK split call and hands it to SplitResultHandler on the main
 * dispatcher.
 */
package app.openposition

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callback for SDK splitOnePosition.
 */
class SplitCallback(
    private val fragment: PositionOverviewFragment
) {
    fun onSplitResult(success: String?, error: HopperAPIError?) {
        // Only error decides the outcome; success is not passed on.
        CoroutineScope(Dispatchers.Main).launch {
            SplitResultHandler(error, fragment).handle()
        }
    }
}
