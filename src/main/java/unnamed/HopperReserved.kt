package unnamed

data class HopperReserved(
    val id: String? = null,
    val pair: String? = null,
    val currency: String? = null,
    val rate: String? = null,
    val amount: String? = null,
    val value: String? = null,
    val btcAmount: String? = null,
    val buyTime: String? = null,
    val sellTime: String? = null,
    val startDate: String? = null
)
