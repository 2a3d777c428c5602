package unnamed

import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue

data class HopperShortPosition(
    val id: String? = null,
    val pair: String? = null,
    val currency: String? = null,
    val rate: String? = null,
    val startRate: String? = null,
    val buyRate: String? = null,
    val amount: String? = null,
    val value: String? = null,
    val buyTime: String? = null,
    val sellTime: String? = null,
    val startDate: String? = null,
    val buyTrigger: String? = null,
    val sellTrigger: String? = null,
    val hold: String? = null,
    val stopLoss: String? = null,
    val percentageProfit: String? = null,
    val trailingStopLossEnabled: String? = null,
    val trailingPercentage: String? = null,
    val trailingArmPercentage: String? = null,
    val autoCloseTime: String? = null,
    val autoRemoveTime: String? = null,
    val taValue: TAValue? = null
)
