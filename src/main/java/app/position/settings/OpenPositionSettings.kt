/*
 * Turns the string fields of a HopperPosition into typed settings: booleans, matching 0/1 integer
 * flags, doubles and an auto-close time. loadPosition stores the position and overwrites every
 * derived field, so it must run before position is read, because reading a lateinit property
 * before it is set throws. The is-prefixed properties are second names for the same booleans, not
 * separate state. equals compares the derived values only.
 */
package app.position.settings

import unnamed.HopperPosition

class OpenPositionSettings {

    lateinit var position: HopperPosition

    var hasProfit = false

    var trailingStopEnabled = false

    var stopLossEnabled = false

    var autoCloseEnabled = false

    var profitPercentage = 0.0

    var stopLossFlag = 0

    var stopLossPercentage = 0.0

    var trailingStopFlag = 0

    var trailingPercentage = 0.0

    var trailingArmPercentage = 0.0

    var autoCloseFlag = 0

    var autoCloseTime = ""

    /**
     * Each is-prefixed property delegates to the boolean it references, so a write through either
     * name changes the same value. The JvmName on the setters keeps them from clashing with the
     * backing booleans' setters, since both would otherwise compile to setStopLossEnabled and the
     * like.
     */
    var isInProfit by this::hasProfit
    @set:JvmName("setIsTrailingStopEnabled") var isTrailingStopEnabled by this::trailingStopEnabled
    @set:JvmName("setIsStopLossEnabled") var isStopLossEnabled by this::stopLossEnabled
    @set:JvmName("setIsAutoCloseEnabled") var isAutoCloseEnabled by this::autoCloseEnabled

    fun loadPosition(pos: HopperPosition) {
        this.position = pos
        val posValue = this.position.percentageProfit.toDoubleOrDefault()
        // Only a strictly positive profit counts. For example, -1.5 or 0.0 leaves hasProfit false
        // and profitPercentage 0.0.
        if (posValue > 0.0) {
            hasProfit = true
            profitPercentage = posValue
        } else {
            hasProfit = false
            profitPercentage = 0.0
        }

        // A null value is treated as "0". Only the exact string "1" enables the stop loss, so
        // "true" leaves it off.
        val stopLossEnabledValue: String = this.position.stopLossEnabled ?: "0"

        if (stopLossEnabledValue == "1") {
            stopLossEnabled = true
            stopLossFlag = 1
        } else {
            stopLossEnabled = false
            stopLossFlag = 0
        }
        // The percentage is loaded even when the stop loss is disabled.
        stopLossPercentage = this.position.stopLossPercentage.toDoubleOrDefault()

        val trailingStopEnabledValue: String = this.position.trailingStopLossEnabled ?: "0"

        if (trailingStopEnabledValue == "1") {
            trailingStopEnabled = true
            trailingStopFlag = 1
        } else {
            trailingStopEnabled = false
            trailingStopFlag = 0
        }
        trailingPercentage = this.position.trailingPercentage.toDoubleOrDefault()

        trailingArmPercentage = this.position.trailingArmPercentage.toDoubleOrDefault()

        val autoCloseTimeValue = this.position.autoCloseTime.toDoubleOrDefault()
        val autoClose: String = this.position.autoCloseTime ?: ""

        // Auto close is on only when the string is non-empty and parses to a nonzero number, so
        // "0" disables it. When it is on, the original string is kept rather than the parsed
        // number.
        if ((autoClose == "") || (autoCloseTimeValue == 0.0)) {
            autoCloseEnabled = false
            autoCloseFlag = 0
            autoCloseTime = ""
        } else {
            autoCloseEnabled = true
            autoCloseFlag = 1
            autoCloseTime = this.position.autoCloseTime ?: ""
        }
    }

    /**
     * Only the derived fields are compared, not position. The argument must be an
     * OpenPositionSettings, or the cast throws.
     */
    override fun equals(other: Any?): Boolean {
        val openPositionSettings = other as OpenPositionSettings

        return this.autoCloseEnabled == openPositionSettings.autoCloseEnabled
                && this.hasProfit == openPositionSettings.hasProfit
                && this.stopLossEnabled == openPositionSettings.stopLossEnabled
                && this.trailingStopEnabled == openPositionSettings.trailingStopEnabled
                && this.profitPercentage == openPositionSettings.profitPercentage
                && this.stopLossFlag == openPositionSettings.stopLossFlag
                && this.stopLossPercentage == openPositionSettings.stopLossPercentage
                && this.trailingStopFlag == openPositionSettings.trailingStopFlag
                && this.trailingPercentage == openPositionSettings.trailingPercentage
                && this.trailingArmPercentage == openPositionSettings.trailingArmPercentage
                && this.autoCloseFlag == openPositionSettings.autoCloseFlag
                && this.autoCloseTime == openPositionSettings.autoCloseTime
    }
}
