/*
 * Gson response wrapper whose "data" key holds a HopperAPIGetTradeHistoryData, the container for
 * the trade list.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetTradeHistoryResponse(
    @SerializedName("data")
    val data: HopperAPIGetTradeHistoryData?
)
