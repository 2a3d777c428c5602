/*
 * Adapts a two-argument (data, error) callback so it can act as an error-only handler, passing
 * null data.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class SyncPositionErrorCallback(private val callback: (data: String?, error: HopperAPIError?) -> Unit) :
    (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
