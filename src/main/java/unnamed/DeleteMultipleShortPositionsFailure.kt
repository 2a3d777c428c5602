/*
 * Adapts an error handler to a (result, error) callback, passing a null result with the error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class DeleteMultipleShortPositionsFailure(private val callback: (String?, HopperAPIError?) -> Unit) :
    (HopperAPIError) -> Unit {
    override operator fun invoke(error: HopperAPIError) {
        callback.invoke(null, error)
    }
}
