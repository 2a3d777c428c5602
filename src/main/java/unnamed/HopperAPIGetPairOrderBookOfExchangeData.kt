package unnamed

data class HopperAPIGetPairOrderBookOfExchangeData(
    val asks: List<List<Double>>? = null,
    val bids: List<List<Double>>? = null
)
