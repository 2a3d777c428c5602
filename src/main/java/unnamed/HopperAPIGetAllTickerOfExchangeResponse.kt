/*
 * JSON "data" is read as an object keyed by string into pairTickers; null if absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllTickerOfExchangeResponse(
	@SerializedName("data")
	val pairTickers: Map<String, Ticker>?
)
