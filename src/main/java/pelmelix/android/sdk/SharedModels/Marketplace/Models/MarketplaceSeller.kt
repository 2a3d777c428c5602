package pelmelix.android.sdk.SharedModels.Marketplace.Models

data class MarketplaceSeller(
    val name: String? = null,
    val description: String? = null,
    val logo: String? = null,
    val totalDownloads: String? = null,
    val totalSubscribers: String? = null,
    val marketplaceItems: List<MarketplaceSellerItem>? = null
)
