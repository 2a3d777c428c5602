/*
 * Adapts a two-argument callback for success: it passes the response's data string and no error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class RemoveOnePositionCallbackSuccess (
    private val callback : ((String?,  HopperAPIError?) -> Unit)): ((HopperCommonMessageResponse) -> Unit) {
    override fun invoke(data: HopperCommonMessageResponse) {
        callback(data.data, null)
    }
}
