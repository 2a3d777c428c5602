package unnamed

data class MarketReviewReply(
    val reviewName: String? = null,
    val review: String? = null
)
