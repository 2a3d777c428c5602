/*
 * Builds an authenticated GET request to /exchange/{exchange}/getmarket, passing the currency and
 * the base currency as query items.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetTradingPairOfExchangeRequest(
    exchange: String,
    currency: String,
    baseCurrency: String
): HopperAPIRequest<HopperAPIGetTradingPairOfExchangeResponse>() {

    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        changeUrlPath("/exchange/$exchange/getmarket")
        addQueryItem("currency", currency)
        // The query key is the snake_case base_currency, although the Kotlin parameter is
        // camelCase.
        addQueryItem("base_currency", baseCurrency)
    }
}
