package unnamed

data class MarketStrategy(
    val id: String? = null,
    val itemId: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val sellerId: String? = null,
    val sellerName: String? = null,
    val sellerLogo: String? = null,
    val price: String? = null,
    val priceId: String? = null,
    val priceCurrency: String? = null,
    val rating: String? = null,
    val totalVotes: String? = null,
    val sales: String? = null,
    val hiddenConfiguration: String? = null,
    val reviews: MarketStrategyReviewData? = null
)
