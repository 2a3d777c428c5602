/*
 * Adapts a single-error callback to the two-argument callback, passing null data alongside the
 * error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class DcaResetCoinErrorCallback (private val callback: (data: String?, error: HopperAPIError?) -> Unit) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
