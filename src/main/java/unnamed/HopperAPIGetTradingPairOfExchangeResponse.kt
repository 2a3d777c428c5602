/*
 * Gson response wrapper: the plain string under "data" is exposed as pairCode, null when absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetTradingPairOfExchangeResponse(
    @SerializedName("data")
    val pairCode: String?
)
