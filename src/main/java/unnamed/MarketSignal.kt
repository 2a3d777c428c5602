package unnamed

data class MarketSignal(
    val id: String? = null,
    val signalId: String? = null,
    val itemId: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val sellerId: String? = null,
    val sellerName: String? = null,
    val sellerLogo: String? = null,
    val exchanges: String? = null,
    val price: String? = null,
    val priceId: String? = null,
    val planId: String? = null,
    val subscription_fee: String? = null,
    val subscriptionFee: String? = null,
    val subscriptionFeeCurrency: String? = null,
    val isRefundable: Int? = null,
    val totalSubs: String? = null,
    val totalReviews: String? = null,
    val totalVotes: String? = null,
    val rating: String? = null,
    val signalDetails: Map<String, String>? = null,
    val config: Map<String, String>? = null,
    val reviews: MarketSignalReviewData? = null
)
