package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAvailableSignalsResponse(
    @SerializedName("data")
    val data: List<MarketSignal>?
)
