package pelmelix.android.sdk.SharedModels.Marketplace.Models

data class MarketPortfolioBot(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val logo: String? = null,
    val rating: String? = null,
    val sales: String? = null,
    val profit: String? = null,
    val exchange: String? = null,
    val quoteCurrency: String? = null,
    val freeTrial: String? = null,
    val allowedCoins: List<String>? = null,
    val chart: List<List<String>>? = null
)
