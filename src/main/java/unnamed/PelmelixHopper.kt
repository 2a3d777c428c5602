package unnamed

import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Models.HealthChecklistItem
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory
import java.util.Date

class PelmelixHopper {
    companion object {
        fun getAllHoppers(name: String?, exchange: HopperConfigExchange?, enabled: Int?, callback: (MutableList<Hopper>?, HopperAPIError?) -> Unit) =
            HopperAPIGetAllHoppersRequest(name, exchange, enabled).send(HopperAPIGetAllHoppersResponse::class.java, callback) {
                (it as HopperAPIGetAllHoppersResponse?)?.data?.hoppers?.toMutableList()
            }

        fun getHopper(hopperId: Int, callback: (Hopper?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId").sendData(callback)

        fun createHopper(name: String, count: Int, templateId: String?, apiConfig: Map<String, String>?, config: Map<String, Any?>, callback: (HopperCreateResult?, HopperAPIError?) -> Unit) =
            apiPost("/hopper", "name" to name, "count" to count, "template_id" to templateId, "api_config" to apiConfig, "config" to config).sendData(callback)

        fun createCopyBot(
            dryRun: String, exchangeId: String, isPaper: Boolean, apiKey: String?, apiSecret: String?, apiPass: String?,
            subApiKey: String?, subApiSecret: String?, virtualCredits: Boolean, skipSubscription: Boolean = false,
            callback: (String?, HopperAPIError?) -> Unit
        ) = apiPost(
            "/hopper/copy", "dry_run" to dryRun, "exchange_id" to exchangeId, "paper_trading" to isPaper, "api_key" to apiKey,
            "api_secret" to apiSecret, "api_passphrase" to apiPass, "extra_api_key" to subApiKey, "extra_api_secret" to subApiSecret,
            "virtual_credits" to virtualCredits, "skip_subscription" to skipSubscription
        ).sendMessage(callback)

        fun deleteHopper(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "delete", callback)
        fun enableHopper(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "enable", callback)
        fun disableHopper(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "disable", callback)
        fun enableHopperBuying(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "buying/enable", callback)
        fun disableHopperBuying(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "buying/disable", callback)
        fun enableHopperSelling(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "selling/enable", callback)
        fun disableHopperSelling(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "selling/disable", callback)
        fun stopHopperWithoutSelling(hopperId: String, onCompletion: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "stop", onCompletion)
        fun setHopperAsDefault(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "default", callback)
        fun disconnectFastAPI(hopperId: String, callback: (String?, HopperAPIError?) -> Unit) = hopperAction(hopperId, "fastapi/disconnect", callback)

        fun enableHopperPanic(hopperId: String, paused: Boolean, onCompletion: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/panic", "paused" to paused).sendMessage(onCompletion)

        fun changeHopperImage(hopperId: String, base64Image: String, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/image", "image" to base64Image).sendMessage(callback)

        fun getConfig(hopperId: String, callback: (HopperConfig?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/config").sendData(callback)

        fun updateConfig(hopperId: String, values: Map<String, Any?>, completionHandler: (HopperConfig?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/config", *values.toList().toTypedArray()).sendData(completionHandler)

        fun getSubscription(hopperId: String, callback: (HopperSubscription?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/subscription").sendData(callback)

        fun reAssignSubscription(hopperId: String, subscriptionId: String, callback: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/subscription", "subscription_id" to subscriptionId).sendMessage(callback)

        fun getHopperIPWhitelist(hopperId: Int, exchange: String, callback: (IpWhitelist?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/ipwhitelist", "exchange" to exchange).sendData(callback)

        fun getAssets(hopperId: String, includeZero: Boolean, callback: (Map<String, String>?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/wallet", "include_zero" to includeZero).sendData(callback)

        fun getHopperStats(hopperId: String, callback: (HopperStats?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/stats").sendData(callback)

        fun getOutput(
            hopperId: String, dateStart: Date, dateEnd: Date, entry: HopperSearchOptionsItemEntry, sortField: HopperSearchOptionsItemSortField,
            sortOrder: HopperSearchOptionsItemSortOrder, page: Int, limit: Int, callback: (List<HopperOutput>?, HopperAPIError?) -> Unit
        ) = apiGet(
            "/hopper/$hopperId/output", "date_start" to dateStart.time / 1000, "date_end" to dateEnd.time / 1000, "entry" to entry.rawValue,
            "sort_field" to sortField.rawValue, "sort_order" to sortOrder.rawValue, "page" to page, "limit" to limit
        ).sendData(callback)

        fun getActivity(hopperId: String, callback: (List<HopperActivity>?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/activity").sendData(callback)

        fun getHopperActivityById(hopperId: String, callback: (HopperActivity?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/activity/last").sendData(callback)

        fun getHealthChecklist(internalId: String?, callback: (List<HealthChecklistItem>?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$internalId/belmenix").sendData(callback)

        fun depositPapertradingAccount(hopperId: String, coin: String, amount: Double, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/papertrading/deposit", "coin" to coin, "amount" to amount).sendMessage(callback)

        fun withdrawPapertradingAccount(hopperId: String, coin: String, amount: Double, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/papertrading/withdraw", "coin" to coin, "amount" to amount).sendMessage(callback)

        fun editStartBalance(hopperId: String, amount: Double, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/startbalance", "amount" to amount).sendMessage(callback)

        fun getAllPositions(hopperId: String, callback: (List<HopperPosition>?, HopperAPIError?) -> Unit) =
            HopperAPIGetAllPositionsRequest(hopperId).send(HopperAPIGetAllPositionsResponse::class.java, callback) { (it as HopperAPIGetAllPositionsResponse?)?.data }

        fun getOnePosition(hopperId: String, positionId: Int, callback: (HopperPosition?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/position/$positionId").sendData(callback)

        fun updatePosition(hopperId: String, positionId: Int, positionRequestData: Map<String, Any?>, callback: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId", *positionRequestData.toList().toTypedArray()).sendMessage(callback)

        fun sellOnePosition(hopperId: String, positionId: Int, marketOrder: Boolean, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId/sell", "market_order" to marketOrder).sendMessage(callback)

        fun shortOnePosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = positionAction(hopperId, positionId, "short", callback)
        fun holdOnePosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = positionAction(hopperId, positionId, "hold", callback)
        fun releaseOnePosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = positionAction(hopperId, positionId, "release", callback)
        fun moveOnePosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = positionAction(hopperId, positionId, "move", callback)

        fun removeOnePosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) {
            val request = apiPost("/hopper/$hopperId/position/$positionId/remove")
            val onFail = RemoveOnePositionCallbackError(callback)
            val onSuccess: (Any) -> Unit = { RemoveOnePositionCallbackSuccess(callback)(it as HopperCommonMessageResponse) }
            request.start(RemoveOnePositionRequest(request, RemoveOnePositionErrorHandler(request, onSuccess, onFail), onSuccess), onFail)
        }

        fun splitOnePosition(hopperId: String, positionId: Int, percentage: String = "50", callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId/split", "percentage" to percentage).sendMessage(callback)

        fun dcaOnePosition(hopperId: String, positionId: Int, active: Boolean, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId/dca", "active" to active).sendMessage(callback)

        fun dcaResetOnePosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId/dca/reset").sendMessage(callback, DcaResetOnePositionMessageType().type)

        fun dcaBlockOnePosition(hopperId: String, positionId: Int, lock: Boolean, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId/dca/lock", "lock" to lock).sendMessage(callback)

        fun dcaResetCoin(hopperId: String, currency: String, callback: (String?, HopperAPIError?) -> Unit) {
            val request = apiPost("/hopper/$hopperId/dca/$currency/reset")
            val onFail = DcaResetCoinErrorCallback(callback)
            val onSuccess: (Any?) -> Unit = { DcaResetCoinSuccessCallback(callback)(it as HopperCommonMessageResponse) }
            request.start(DcaResetCoinRequestRunner(request, { DcaResetCoinAuthCheck(request, onSuccess, onFail)(it) }, onSuccess), onFail)
        }

        fun dcaBlockCoin(hopperId: String, currency: String, lock: Boolean, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/dca/$currency/lock", "lock" to lock).sendMessage(callback)

        fun getUnsyncedPositions(hopperId: String, callback: (HopperUnsyncedPositions?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/position/unsynced").sendData(callback)

        fun syncPosition(hopperId: String, currency: String, amount: Double, rate: Double, callback: (String?, HopperAPIError?) -> Unit) {
            val request = apiPost("/hopper/$hopperId/position/sync", "currency" to currency, "amount" to amount, "rate" to rate)
            val onFail = SyncPositionErrorCallback(callback)
            val onSuccess: (Any) -> Unit = { SyncPositionSuccessCallback(callback)(it as HopperCommonMessageResponse) }
            request.start(SyncPositionRequestAction(request, SyncPositionAuthCheck(request, onSuccess, onFail), onSuccess), onFail)
        }

        fun getShortPositions(hopperId: String, callback: (List<HopperShortPosition>?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/short").sendData(callback)

        fun closeOneShortPositions(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = shortAction(hopperId, positionId, "close", callback)
        fun holdShortPosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = shortAction(hopperId, positionId, "hold", callback)
        fun releaseShortPosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) = shortAction(hopperId, positionId, "release", callback)

        fun deleteOneShortPosition(hopperId: String, positionId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/short/$positionId/delete").sendMessage(callback, DeleteOneShortPositionMessageType().type)

        fun updateShortPosition(hopperId: String, positionId: Int, values: Map<String, Any?>, callback: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/short/$positionId", *values.toList().toTypedArray()).sendMessage(callback)

        fun getReservedPositions(hopperId: String, callback: (List<HopperReserved>?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/reserved").sendData(callback)

        fun moveReservedPositionToOpen(hopperId: String, reservedId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/reserved/$reservedId/open").sendMessage(callback)

        fun releaseReservedPosition(hopperId: String, reservedId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/reserved/$reservedId/release").sendMessage(callback)

        fun getAllOpenOrders(hopperId: String, callback: (List<HopperOrder>?, HopperAPIError?) -> Unit) =
            HopperAPIGetAllOpenOrdersRequest(hopperId).send(HopperAPIGetAllOpenOrdersResponse::class.java, callback) { (it as HopperAPIGetAllOpenOrdersResponse?)?.data }

        fun createOrder(
            hopperId: String, side: String, market: Int, currency: String?, price: Double, amount: Double, pair: String, orderSide: String,
            takeProfit: Double, stopLoss: Double, volume: Double, trailing: Double, trailingPercent: Double, callback: (Any?, HopperAPIError?) -> Unit
        ) = apiPost(
            "/hopper/$hopperId/order", "type" to side, "market" to market, "currency" to currency, "price" to price, "amount" to amount,
            "pair" to pair, "side" to orderSide, "take_profit" to takeProfit, "stop_loss" to stopLoss, "volume" to volume,
            "trailing" to trailing, "trailing_percentage" to trailingPercent
        ).sendMessage(callback)

        fun cancelOrder(hopperId: String, orderId: Int, callback: (String?, HopperAPIError?) -> Unit) = orderAction(hopperId, orderId, "cancel", callback)
        fun cancelTsbOrder(hopperId: String, orderId: Int, callback: (String?, HopperAPIError?) -> Unit) = orderAction(hopperId, orderId, "canceltsb", callback)
        fun deleteMultipleOrders(hopperId: String, orderId: Int, callback: (String?, HopperAPIError?) -> Unit) = orderAction(hopperId, orderId, "delete", callback)

        fun getTradeHistory(hopperId: String, dateFrom: String?, count: Int?, callback: (List<HopperTradeHistory>?, HopperAPIError?) -> Unit) =
            HopperAPIGetTradeHistoryRequest(hopperId, dateFrom, count).send(HopperAPIGetTradeHistoryResponse::class.java, callback) {
                (it as HopperAPIGetTradeHistoryResponse?)?.data?.trades
            }

        fun getSignalsInHopper(hopperId: String, callback: (List<MarketSignal>?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/signal").sendData(callback)

        fun getSignalById(hopperId: String, signalId: Int, callback: (MarketSignal?, HopperAPIError?) -> Unit) =
            apiGet("/hopper/$hopperId/signal/$signalId").sendData(callback)

        fun updateSignalConfig(hopperId: String, signalId: Int, config: Map<String, String>, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/signal/$signalId", "config" to config).sendMessage(callback)

        fun subscribeToSignal(hopperId: String, signalId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/signal/$signalId/subscribe").sendMessage(callback)

        fun unsubscribeFromSignal(hopperId: String, signalId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/signal/$signalId/unsubscribe").sendMessage(callback)

        private fun hopperAction(hopperId: String, action: String, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/$action").sendMessage(callback)

        private fun positionAction(hopperId: String, positionId: Int, action: String, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/position/$positionId/$action").sendMessage(callback)

        private fun shortAction(hopperId: String, positionId: Int, action: String, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/short/$positionId/$action").sendMessage(callback)

        private fun orderAction(hopperId: String, orderId: Int, action: String, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/hopper/$hopperId/order/$orderId/$action").sendMessage(callback)
    }
}
