/*
 * Gson model for the object under a trade-history response's "data" key; "trades" lists
 * HopperTradeHistory entries and may be null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory

data class HopperAPIGetTradeHistoryData(
    @SerializedName("trades")
    val trades: List<HopperTradeHistory>?
)
