package pelmelix.android.sdk.SharedModels.Marketplace.Models

data class MarketplaceSellerItem(
    val id: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val price: String? = null,
    val priceCurrency: String? = null,
    val rating: String? = null,
    val ratingCount: String? = null
)
