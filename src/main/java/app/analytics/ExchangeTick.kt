/*
 * Gson model of one market ticker for a currency pair: 24-hour high and low, base and quote
 * volume, best bid and ask, last price and percent change, all kept as text.
 */
package app.analytics

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so Gson leaves a field null when its key is absent.
 */
data class ExchangeTick (
        @SerializedName("twentyFourHoursHigh")
        val twentyFourHoursHigh: String?,
        @SerializedName("twentyFourHoursLow")
        val twentyFourHoursLow: String?,
        @SerializedName("baseVolume")
        val baseVolume: String?,
        @SerializedName("currencyPair")
        val currencyPair: String?,
        @SerializedName("highestBid")
        val highestBid: String?,
        @SerializedName("last")
        val last: String?,
        @SerializedName("lowestAsk")
        val lowestAsk: String?,
        @SerializedName("percentChange")
        val percentChange: String?,
        @SerializedName("quoteVolume")
        val quoteVolume: String?
)
