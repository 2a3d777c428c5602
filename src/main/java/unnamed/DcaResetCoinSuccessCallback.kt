/*
 * Adapts a parsed response to the two-argument callback, passing its data field and a null error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class DcaResetCoinSuccessCallback (private val callback: (data: String?, error: HopperAPIError?) -> Unit) : (HopperCommonMessageResponse) -> Unit {
    override fun invoke(data: HopperCommonMessageResponse) {
        callback(data.data, null)
    }
}
