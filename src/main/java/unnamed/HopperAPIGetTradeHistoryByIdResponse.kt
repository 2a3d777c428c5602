/*
 * Gson response wrapper whose "data" key holds one HopperOrder, left null when the key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetTradeHistoryByIdResponse(
    @SerializedName("data")
    val data: HopperOrder?
)
