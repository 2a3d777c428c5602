package unnamed

data class HopperOrder(
    val id: String? = null,
    val pair: String? = null,
    val orderType: String? = null,
    val orderTrigger: String? = null,
    val date: String? = null,
    val amount: String? = null,
    val rate: String? = null,
    val cost: String? = null
)
