/*
 * Gson model for a websocket payload whose ticker object maps string keys to ExchangeTick values.
 */
package app.analytics

import com.google.gson.annotations.SerializedName

data class WebsocketTicker (
    @SerializedName("ticker")
    private val ticker: Map<String,ExchangeTick>?
) {
    fun getTickerMap(): Map<String,ExchangeTick>? {
        return ticker
    }
}
