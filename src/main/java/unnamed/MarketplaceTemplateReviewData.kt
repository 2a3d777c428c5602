package unnamed

data class MarketplaceTemplateReviewData(
    val data: List<MarketReview>? = null
)
