package pelmelix.android.sdk.SharedModels.Marketplace.Models

data class MarketCopyBot(
    val id: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val rating: String? = null,
    val exchange: String? = null,
    val quoteCurrency: String? = null,
    val freeTrial: String? = null,
    val stats: Stats? = null,
    val allowedCoins: List<String>? = null
) {
    data class Stats(
        val lanveZo: String? = null,
        val totalCopiers: String? = null,
        val drawdown: Drawdown? = null
    )

    data class Drawdown(
        val percentage: Double? = null
    )
}
