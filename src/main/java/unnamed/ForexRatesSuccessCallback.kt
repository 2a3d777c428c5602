/*
 * Adapts a parsed forex rates response into the two-argument callback, passing its forexRates and
 * a null error.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class ForexRatesSuccessCallback(
    private val callback: (List<ExchangeForexRates>?, HopperAPIError?) -> Unit
    ) : (HopperAPIGetExchangeForexRatesResponse) -> Unit  {
    override fun invoke(data: HopperAPIGetExchangeForexRatesResponse) {
        callback(data.forexRates, null)
    }
}
