/*
 * Wraps the portfolio payload found under the JSON "data" key, null when missing.
 */
package pelmelix.android.sdk.API.Marketplace.Portfoliobot

import com.google.gson.annotations.SerializedName

data class HopperAPIGetPortfolioBotsResponse(
    @SerializedName("data")
    val data : GetPortfolioBotsResponse?
)
