package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetExchangeTickerPairResponse(
    @SerializedName("data")
    val ticker: Ticker?
)
