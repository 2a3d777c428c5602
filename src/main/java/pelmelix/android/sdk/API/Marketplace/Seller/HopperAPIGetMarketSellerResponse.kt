/*
 * Wraps the seller object read from the JSON "data" key; Gson leaves it null when absent.
 */
package pelmelix.android.sdk.API.Marketplace.Seller

import com.google.gson.annotations.SerializedName
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketplaceSeller

data class HopperAPIGetMarketSellerResponse(
    @SerializedName("data")
    val data : MarketplaceSeller?
)
