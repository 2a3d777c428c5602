package unnamed

import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue

data class HopperPosition(
    @get:JvmName("id_") val id: String? = null,
    @get:JvmName("pair_") val pair: String? = null,
    @get:JvmName("rate_") val rate: String? = null,
    @get:JvmName("currency_") val currency: String? = null,
    val amount: String? = null,
    val cost: String? = null,
    val value: String? = null,
    val buyId: String? = null,
    val buyTime: String? = null,
    val sellTime: String? = null,
    val entryDate: String? = null,
    val buyTrigger: String? = null,
    val sellTrigger: String? = null,
    val hold: String? = null,
    val percentageProfit: String? = null,
    private val stopLoss: String? = null,
    val stopLossEnabled: String? = null,
    val stopLossPercentage: String? = null,
    val trailingStopLossEnabled: String? = null,
    val tslEnabled: String? = null,
    val trailingPercentage: String? = null,
    val trailingArmPercentage: String? = null,
    @get:JvmName("autoCloseTime_") val autoCloseTime: String? = null,
    val taValues: TAValue? = null,
    @get:JvmName("dcaEnabled_") val dcaEnabled: String? = null,
    private val autoDca: String? = null,
    private val dcaCount: String? = null,
    private val dcaPercentage: String? = null,
    private val dcaLatestAverageRate: String? = null,
    private val dcaMax: String? = null,
    private val dcaTime: String? = null,
    private val dcaOrderType: String? = null,
    private val dcaSize: String? = null,
    private val dcaCurrentTargetRate: String? = null,
    private val dcaCurrentAverageRate: String? = null,
    private val dcaCurrentProfitLoss: String? = null,
    private val dcaMode: String? = null,
    private val dcaStrategy: String? = null,
    private val dcaPositionLock: String? = null,
    private val dcaCoinLock: String? = null
) {
    fun getId() = id
    fun getPair() = pair
    fun getRate() = rate
    fun getCurrency() = currency
    fun getStopLoss() = stopLoss
    fun getAutoCloseTime() = autoCloseTime
    fun getDcaEnabled() = dcaEnabled
    fun getAutoDca() = autoDca
    fun getDcaCount() = dcaCount
    fun getDcaPercentage() = dcaPercentage
    fun getDcaLatestAverageRate() = dcaLatestAverageRate
    fun getDcaMax() = dcaMax
    fun getDcaTime() = dcaTime
    fun getDcaOrderType() = dcaOrderType
    fun getDcaSize() = dcaSize
    fun getDcaCurrentTargetRate() = dcaCurrentTargetRate
    fun getDcaCurrentAverageRate() = dcaCurrentAverageRate
    fun getDcaCurrentProfitLoss() = dcaCurrentProfitLoss
    fun getDcaMode() = dcaMode
    fun getDcaStrategy() = dcaStrategy
    fun getDcaPositionLock() = dcaPositionLock
    fun getDcaCoinLock() = dcaCoinLock
}
