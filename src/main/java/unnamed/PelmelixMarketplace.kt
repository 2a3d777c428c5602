package unnamed

import pelmelix.android.sdk.API.Hopper.Signal.GetChartData.SignalChartData
import pelmelix.android.sdk.API.Marketplace.Portfoliobot.HopperAPIGetPortfolioBotsRequest
import pelmelix.android.sdk.API.Marketplace.Portfoliobot.HopperAPIGetPortfolioBotsResponse
import pelmelix.android.sdk.API.Marketplace.Seller.HopperAPIGetMarketSellerRequest
import pelmelix.android.sdk.API.Marketplace.Seller.HopperAPIGetMarketSellerResponse
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketCopyBot
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketplaceSeller

class PelmelixMarketplace {
    companion object {
        fun getHomePage(callback: (HopperAPIGetHomePageData?, HopperAPIError?) -> Unit) =
            apiGet("/market/home").sendData(callback)

        fun getAvailableSignals(callback: (List<MarketSignal>?, HopperAPIError?) -> Unit) =
            apiGet("/market/signals").send(AvailableSignalsResponseType().type, callback) { (it as HopperAPIGetAvailableSignalsResponse?)?.data }

        fun getAvailableTemplates(callback: (List<MarketplaceTemplate>?, HopperAPIError?) -> Unit) =
            apiGet("/market/templates").sendData(callback)

        fun getAvailableStrategies(callback: (List<MarketStrategy>?, HopperAPIError?) -> Unit) =
            apiGet("/market/strategies").sendData(callback)

        fun getMarketTemplate(templateId: Int, callback: (MarketplaceTemplate?, HopperAPIError?) -> Unit) =
            apiGet("/market/template/$templateId").send(HopperAPIGetTemplateResponse::class.java, callback) { (it as HopperAPIGetTemplateResponse?)?.data }

        fun getStrategy(strategyId: Int, callback: (MarketStrategy?, HopperAPIError?) -> Unit) =
            apiGet("/market/strategy/$strategyId").sendData(callback)

        fun getSignal(signalId: Int, callback: (MarketSignal?, HopperAPIError?) -> Unit) =
            apiGet("/market/signal/$signalId").sendData(callback)

        fun getSignalChartData(signalId: Int, callback: (Map<String, List<SignalChartData>>?, HopperAPIError?) -> Unit) =
            apiGet("/market/signal/$signalId/chart").sendData(callback)

        fun getSignalDistribution(signalId: Int, callback: (Map<String, Int>?, HopperAPIError?) -> Unit) =
            apiGet("/market/signal/$signalId/distribution").sendData(callback)

        fun getSignalPerformance(signalId: Int, callback: (List<MarketSignalPerformance>?, HopperAPIError?) -> Unit) =
            apiGet("/market/signal/$signalId/performance").sendData(callback)

        fun getMarketplaceSeller(sellerId: String, callback: (MarketplaceSeller?, HopperAPIError?) -> Unit) =
            HopperAPIGetMarketSellerRequest(sellerId).send(HopperAPIGetMarketSellerResponse::class.java, callback) { (it as HopperAPIGetMarketSellerResponse?)?.data }

        fun getMarketPortfolioBots(callback: (List<MarketPortfolioBot>?, HopperAPIError?) -> Unit) =
            HopperAPIGetPortfolioBotsRequest("").send(HopperAPIGetPortfolioBotsResponse::class.java, callback) { (it as HopperAPIGetPortfolioBotsResponse?)?.data?.portfolio }

        fun getMarketCopyBots(callback: (List<MarketCopyBot>?, HopperAPIError?) -> Unit) =
            apiGet("/market/copybots").sendData(callback)

        fun downloadItem(itemId: String, callback: (String?, HopperAPIError?) -> Unit) {
            val request = apiPost("/market/item/$itemId/download")
            val onFail = DownloadItemErrorCallback(callback)
            val onSuccess = DownloadItemSuccessCallback(callback)
            request.start(DownloadItemRequest(request, DownloadItemErrorHandler(request, onSuccess, onFail), onSuccess), onFail)
        }

        fun postSignalReview(signalId: Int, title: String, review: String, rating: Int, callback: (String?, HopperAPIError?) -> Unit) =
            postReview("signal", signalId, title, review, rating, callback)

        fun postStrategyReview(strategyId: Int, title: String, review: String, rating: Int, callback: (String?, HopperAPIError?) -> Unit) =
            postReview("strategy", strategyId, title, review, rating, callback)

        fun postTemplateReview(templateId: Int, title: String, review: String, rating: Int, callback: (String?, HopperAPIError?) -> Unit) =
            postReview("template", templateId, title, review, rating, callback)

        private fun postReview(kind: String, id: Int, title: String, review: String, rating: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/market/$kind/$id/review", "title" to title, "review" to review, "rating" to rating).sendMessage(callback)
    }
}
