/*
 * Caches the latest tickers, pair aliases and per-exchange portal pair maps in a shared singleton
 * and answers ticker and price lookups against them. Both lookups first translate the requested
 * pair through portalPairs for the exchange of the current HopperSession hopper, falling back to
 * the pair as given, and then read from tickers. getPrice chooses between last, lowest ask and
 * highest bid according to the session config ticker_type.
 */
package app.analytics

import pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps.CHPairName

class TickerStore {
    companion object {
        @JvmField var instance = TickerStore()
        fun getInstance() = instance
    }

    @JvmField var tickers : Map<String, ExchangeTick> ? = null
    @JvmField var pairAliases: Map<String, String> = emptyMap()
    @JvmField var portalPairs: Map<String, Map<String,CHPairName>> = emptyMap()

    fun getTickers() = tickers
    fun setTickers(value: Map<String, ExchangeTick>?) { tickers = value }
    fun setPairAliases(value: Map<String, String>) { pairAliases = value }
    fun getPortalPairs() = portalPairs
    fun setPortalPairs(value: Map<String, Map<String,CHPairName>>) { portalPairs = value }

    fun getTicker(pair:String):ExchangeTick?{
        val hopper = HopperSession.instance.hopper
        val exchange = hopper?.exchange
        // Reads the maps through the companion instance rather than this, so a call on any
        // TickerStore object sees the shared data.
        val portals = instance.portalPairs
        var ticker_pair = pair
        if (exchange != null && portals.containsKey(exchange)){
            // A pair that has a mapping for the current exchange is looked up by its portalPair
            // name, and an unmapped pair keeps its own name.
            ticker_pair = portals[exchange]?.get(ticker_pair)?.portalPair ?: pair
        }
        return TickerStore.instance.tickers?.get(ticker_pair)
    }

    fun getPrice(type:String,pair:String):Double{
        val hopper = HopperSession.instance.hopper
        val exchange = hopper?.exchange
        val portals = instance.portalPairs
        var ticker_pair = pair
        if (exchange != null && portals.containsKey(exchange)){
            ticker_pair = portals[exchange]?.get(ticker_pair)?.portalPair ?: pair
        }
        // Starts from the last price, or 0.0 when the ticker or its last value is missing. Any
        // other ticker_type, including a null config, returns this value unchanged.
        var price = instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0
        if (HopperSession.instance.config?.ticker_type == "bidask") {
            // Buying quotes the lowest ask and selling the highest bid, and any other type keeps
            // the last price.
            if (type == "buy") {
                price = instance.tickers?.get(ticker_pair)?.lowestAsk?.toDouble() ?: 0.0
            } else if (type == "sell") {
                price = instance.tickers?.get(ticker_pair)?.highestBid?.toDouble() ?: 0.0
            }
            // A zero or missing quote falls back to last.
            if (price == 0.0) {
                price = instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0
            }
        } else if (HopperSession.instance.config?.ticker_type == "last") {
            if (type == "buy") {
                // Buy takes the smaller of last and lowest ask, so last 101 and ask 100 gives 100.
                // A missing ask counts as 0.0, which wins here and is then replaced by last below.
                price = if ((instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0) < (instance.tickers?.get(ticker_pair)?.lowestAsk?.toDouble() ?: 0.0)) {
                    instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0
                } else {
                    instance.tickers?.get(ticker_pair)?.lowestAsk?.toDouble() ?: 0.0
                }
            } else if (type == "sell") {
                // Sell takes the larger of last and highest bid, so last 98 and bid 99 gives 99.
                price = if ((instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0) > (instance.tickers?.get(ticker_pair)?.highestBid?.toDouble() ?: 0.0)
                ) {
                    instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0
                } else {
                    instance.tickers?.get(ticker_pair)?.highestBid?.toDouble() ?: 0.0
                }
            }
            if (price == 0.0) {
                price = instance.tickers?.get(ticker_pair)?.last?.toDouble() ?: 0.0
            }
        }
        return price
    }

}
