/*
 * Holds the inner portfolio payload; Gson fills portfolio from the JSON "portfolio" array, leaving
 * null when absent.
 */
package pelmelix.android.sdk.API.Marketplace.Portfoliobot

import com.google.gson.annotations.SerializedName
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot

data class GetPortfolioBotsResponse(
    @SerializedName("portfolio")
    val portfolio : List<MarketPortfolioBot>?
)
