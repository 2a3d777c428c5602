package unnamed

data class MarketStrategyReviewData(
    val data: List<MarketReview>? = null
)
