/*
 * Gson response model whose "data" JSON key holds a single MarketplaceTemplate, left null when the
 * key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetTemplateResponse(
    @SerializedName("data")
    val data: MarketplaceTemplate?
)
