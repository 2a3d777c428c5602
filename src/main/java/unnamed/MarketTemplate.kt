package unnamed

data class MarketTemplate(
    val templateId: String? = null,
    val itemId: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val price: String? = null,
    val priceCurrency: String? = null,
    val rating: String? = null,
    val totalVotes: String? = null
)
