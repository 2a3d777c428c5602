/*
 * Adapts a parsed HopperCommonMessageResponse to a (result, error) callback, passing its data
 * field and a null error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class DeleteMultipleShortPositionsSuccess(private val callback: (String?, HopperAPIError?) -> Unit) :
    (HopperCommonMessageResponse) -> Unit {
    override operator fun invoke(data: HopperCommonMessageResponse) {
        callback.invoke(data.data, null)
    }
}
