/*
 * Adapts a parsed response to a (data, error) callback, forwarding the response's data field with
 * a null error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class DownloadItemSuccessCallback(
    private val callback: (data: String?, error: HopperAPIError?) -> Unit
) : (HopperCommonMessageResponse) -> Unit {
    override fun invoke(data: HopperCommonMessageResponse) {
        callback(data.data, null)
    }
}
