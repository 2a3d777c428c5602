/*
 * Holds trading settings for one position, taken from a HopperShortPosition. applyPosition stores
 * the position and turns its string fields into booleans, 0/1 flags, doubles and time strings.
 * Each enabled boolean it sets is paired with a flag holding the same state. status, active and
 * stopPrice are not set here and keep their defaults until assigned from outside. equals and
 * hashCode make two settings objects compare by these derived values rather than by identity.
 */
package app.numbers

import unnamed.HopperShortPosition

class PositionSettings {
    var status: Int = 0
    var inProfit: Boolean = false
    var active: Boolean = false
    var stopPrice: Double = 0.0
    var profitPercentage: Double = 0.0
    /**
     * Reading this before applyPosition throws UninitializedPropertyAccessException.
     */
    lateinit var position: HopperShortPosition

    var trailingStopLossEnabled: Boolean = false
    var trailingStopLossFlag: Int = 0
    var trailingPercentage: Double = 0.0
    var trailingArmPercentage: Double = 0.0

    var autoCloseEnabled: Boolean = false
    var autoCloseFlag: Int = 0
    var autoCloseTime: String = ""

    var autoRemoveEnabled: Boolean = false
    var autoRemoveFlag: Int = 0
    var autoRemoveTime: String = ""

    fun applyPosition(pos: HopperShortPosition) {
        position = pos

        // Only a strictly positive parsed value counts as profit: "-2.5" gives inProfit false and
        // profitPercentage 0.0.
        val profitVal = DoubleParser.parseDoubleOrDefault(position.percentageProfit)
        if (profitVal > 0.0) {
            inProfit = true
            profitPercentage = profitVal
        } else {
            inProfit = false
            profitPercentage = 0.0
        }

        // A null value is treated as "0", and only the exact string "1" enables the trailing stop,
        // so "true" leaves it disabled.
        val trailingSl = position.trailingStopLossEnabled ?: "0"
        if (trailingSl == "1") {
            trailingStopLossEnabled = true
            trailingStopLossFlag = 1
        } else {
            trailingStopLossEnabled = false
            trailingStopLossFlag = 0
        }

        trailingPercentage =
            DoubleParser.parseDoubleOrDefault(position.trailingPercentage)
        trailingArmPercentage =
            DoubleParser.parseDoubleOrDefault(position.trailingArmPercentage)

        // Auto close needs a non-empty string and a nonzero parsed value: "0" leaves it disabled
        // with an empty time. When enabled, the raw string is stored rather than the parsed
        // number.
        val autoTimeValue = DoubleParser.parseDoubleOrDefault(position.autoCloseTime)
        val autoTime = position.autoCloseTime ?: ""
        if (autoTime != "" && autoTimeValue != 0.0) {
            autoCloseEnabled = true
            autoCloseFlag = 1
            autoCloseTime = autoTime
        } else {
            autoCloseEnabled = false
            autoCloseFlag = 0
            autoCloseTime = ""
        }

        // Same rule as auto close: "0" or a null value disables auto remove and clears its time.
        val removeTimeValue = DoubleParser.parseDoubleOrDefault(position.autoRemoveTime)
        val removeTime = position.autoRemoveTime ?: ""
        if (removeTime != "" && removeTimeValue != 0.0) {
            autoRemoveEnabled = true
            autoRemoveFlag = 1
            autoRemoveTime = removeTime
        } else {
            autoRemoveEnabled = false
            autoRemoveFlag = 0
            autoRemoveTime = ""
        }

    }

    /**
     * Ignores position and autoRemoveEnabled; after applyPosition the latter follows
     * autoRemoveFlag.
     */
    override fun equals(other: Any?): Boolean {
        // The safe cast makes null or any other type return false.
        val otherSettings = other as? PositionSettings ?: return false
        return autoCloseEnabled == otherSettings.autoCloseEnabled
                && inProfit == otherSettings.inProfit
                && active == otherSettings.active
                && trailingStopLossEnabled == otherSettings.trailingStopLossEnabled
                && profitPercentage == otherSettings.profitPercentage
                && status == otherSettings.status
                && stopPrice == otherSettings.stopPrice
                && trailingStopLossFlag == otherSettings.trailingStopLossFlag
                && trailingPercentage == otherSettings.trailingPercentage
                && trailingArmPercentage == otherSettings.trailingArmPercentage
                && autoCloseFlag == otherSettings.autoCloseFlag
                && autoCloseTime == otherSettings.autoCloseTime
                && autoRemoveFlag == otherSettings.autoRemoveFlag
                && autoRemoveTime == otherSettings.autoRemoveTime
    }

    // Double fields are left out so that 0.0 and -0.0, which equals treats as equal, hash alike.
    override fun hashCode(): Int = listOf(
        autoCloseEnabled, active, trailingStopLossEnabled, status, trailingStopLossFlag,
        autoCloseFlag, autoCloseTime, autoRemoveFlag, autoRemoveTime
    ).hashCode()
}
