package unnamed

data class MarketSignalPerformance(
    val signalType: String? = null,
    val exchange: String? = null,
    val currency: String? = null,
    val baseCurrency: String? = null,
    val resultHighest: String? = null,
    val resultLowest: String? = null
)
