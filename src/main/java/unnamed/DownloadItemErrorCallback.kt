/*
 * Adapts an error-only callback to a (data, error) callback, passing null as the data.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class DownloadItemErrorCallback(
    private val callback: (data: String?, error: HopperAPIError?) -> Unit
) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
