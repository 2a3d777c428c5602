/*
 * Adapts a two-argument callback for errors only: it passes no result, just the given error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class RemoveOnePositionCallbackError(
    private val callback : ((String?,  HopperAPIError?) -> Unit)): ((HopperAPIError) -> Unit) {
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
