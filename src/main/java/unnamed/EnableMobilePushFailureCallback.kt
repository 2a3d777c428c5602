/*
 * Adapts a HopperAPICallback<String> into an error callback, which calls it with null data and the
 * error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class EnableMobilePushFailureCallback (val callback: HopperAPICallback<String>) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
