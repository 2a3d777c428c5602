package unnamed

data class MarketReview(
    val reviewName: String? = null,
    val review: String? = null,
    val rating: String? = null,
    val replies: List<MarketReviewReply>? = null
)
