package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetExchangeForexRatesResponse(
    @SerializedName("data")
    val forexRates: List<ExchangeForexRates>?
)
