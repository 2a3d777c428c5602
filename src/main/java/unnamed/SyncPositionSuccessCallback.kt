/*
 * Adapts a two-argument (data, error) callback so it can receive a parsed
 * HopperCommonMessageResponse, forwarding its data field with a null error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class SyncPositionSuccessCallback(private val callback: (data: String?, error: HopperAPIError?) -> Unit) :
    (HopperCommonMessageResponse) -> Unit {
    override fun invoke(data: HopperCommonMessageResponse) {
        callback(data.data, null)
    }
}
