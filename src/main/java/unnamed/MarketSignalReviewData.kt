package unnamed

data class MarketSignalReviewData(
    val data: List<MarketReview>? = null
)
