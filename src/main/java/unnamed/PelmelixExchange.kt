package unnamed

import pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps.CHPortalMaps
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixExchange {
    companion object {
        fun getExchanges(callback: (List<Exchange>?, HopperAPIError?) -> Unit) =
            apiGet("/exchange").sendData(callback)

        fun getTradingPairOfExchange(exchange: String, currency: String, baseCurrency: String, callback: (String?, HopperAPIError?) -> Unit) =
            HopperAPIGetTradingPairOfExchangeRequest(exchange, currency, baseCurrency).send(HopperAPIGetTradingPairOfExchangeResponse::class.java, callback) {
                (it as HopperAPIGetTradingPairOfExchangeResponse?)?.pairCode
            }

        fun getBaseCurrencyFromExchange(exchange: String, baseCurrency: String, callback: (Map<String, String>?, HopperAPIError?) -> Unit) =
            apiGet("/exchange/$exchange/markets", "base_currency" to baseCurrency).sendData(callback)

        fun getBaseCurrenciesFromExchange(exchange: String, callback: (Map<String, String>?, HopperAPIError?) -> Unit) =
            apiGet("/exchange/$exchange/basecurrencies").sendData(callback)

        fun getAvailableCurrenciesForExchange(exchange: String, callback: (Map<String, ExchangeCurrencyDetail>?, HopperAPIError?) -> Unit) =
            apiGet("/exchange/$exchange/currencies").sendData(callback)

        fun getExchangeWhitelistIps(exchange: String, callback: (IpWhitelist?, HopperAPIError?) -> Unit) =
            apiGet("/exchange/$exchange/ipwhitelist").sendData(callback)

        fun getPortalExchangePairMaps(callback: (CHPortalMaps?, HopperAPIError?) -> Unit) =
            apiGet("/exchange/portalmaps").sendData(callback)

        /** pair comes already URL-encoded (BTC%2FUSDT) and is one path segment. */
        fun getPairOrderBookOfExchange(exchange: String, pair: String, depth: Int, callback: (HopperAPIGetPairOrderBookOfExchangeData?, HopperAPIError?) -> Unit) =
            apiGet("/exchange/$exchange/orderbook/$pair", "depth" to depth).sendData(callback)
    }
}
