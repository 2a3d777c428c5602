package unnamed

data class HopperAPIGetHomePageData(
    val featuredHome: List<MarketItem>? = null,
    val homeBestRatedSignals: List<MarketItem>? = null,
    val homeBestRatedStrategies: List<MarketItem>? = null,
    val homeBestRatedTemplates: List<MarketItem>? = null,
    val homeEditorsPick: List<MarketItem>? = null,
    val homeTopSignals: List<MarketItem>? = null
)
