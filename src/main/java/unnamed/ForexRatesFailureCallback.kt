/*
 * Adapts a single-error failure into the two-argument callback, passing null rates alongside the
 * error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class ForexRatesFailureCallback(
    private val callback: (List<ExchangeForexRates>?, HopperAPIError?) -> Unit) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
