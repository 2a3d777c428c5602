package unnamed

data class Strategy(
    val id: String? = null,
    val itemId: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val price: String? = null,
    val priceCurrency: String? = null
)
