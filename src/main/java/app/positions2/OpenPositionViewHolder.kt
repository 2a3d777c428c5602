/*
 * Fills one open-position row of a RecyclerView from a HopperPosition each time bind is called. It
 * sizes the row's layout blocks from the device screen width, collapsing the empty block when the
 * session's hopper is a copy-trading bot. It then reads the live ticker and shows the pair, a
 * signed and coloured percentage change against the entry rate, amount, cost, the hold,
 * trailing-stop and DCA flags, and the position's age. Every label is looked up by id from the
 * held view on each call, and text resources come from the fragment passed into bind.
 */
package app.positions2

import android.content.res.Resources
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.format.NumberFormatter
import app.format.RelativeTime
import app.hopper.ui.PositionsDashboardFragment
import com.mellavel.BaseApplication
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import java.util.Date
import unnamed.HopperPosition

class OpenPositionViewHolder(view: View, fragment: PositionsDashboardFragment) : RecyclerView.ViewHolder(view) {

    var view: View = view
    /**
     * Kept from the constructor; bind does its string lookups through its own fragment argument,
     * not this field.
     */
    var fragment: PositionsDashboardFragment = fragment

    companion object {
        /**
         * Fallbacks for missing numeric fields; both strings parse to zero, so a null amount or
         * cost shows as zero rather than failing.
         */
        private const val DEFAULT_DECIMAL = "0.0"
        private const val DEFAULT_INTEGER = "0"
        private const val PERCENT_SUFFIX = " %"
    }

    fun bind(position: HopperPosition, fragment: PositionsDashboardFragment) {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels

        view.findViewById<ConstraintLayout>(R.id.openPositionVersionTwoDataConstraintLayout).layoutParams.width = screenWidth
        view.findViewById<ConstraintLayout>(R.id.openPositionBackgroundConstraintLayout).layoutParams.width = screenWidth
        view.findViewById<ConstraintLayout>(R.id.openPositionEmptyConstraintLayout).layoutParams.width = (screenWidth * 0.5).toInt()
        view.findViewById<HorizontalScrollView>(R.id.openPositionHorizontalScrollView).setVerticalScrollBarEnabled(false)
        view.findViewById<HorizontalScrollView>(R.id.openPositionHorizontalScrollView).setHorizontalScrollBarEnabled(false)

        // Copy trading hoppers collapse the empty area next to the position data
        if (HopperSession.instance.hopper?.botType == HopperBotType.COPY_TRADING_HOPPER) {
            view.findViewById<ConstraintLayout>(R.id.openPositionVersionTwoDataConstraintLayout).layoutParams.width = screenWidth
            view.findViewById<ConstraintLayout>(R.id.openPositionBackgroundConstraintLayout).layoutParams.width = screenWidth
            // Multiplying by 1.0e-8 and truncating gives 0 for any real screen, e.g. 1080 × 1.0e-8
            // = 0.0000108 → 0, so the empty block gets zero width.
            view.findViewById<ConstraintLayout>(R.id.openPositionEmptyConstraintLayout).layoutParams.width = (screenWidth * 1.0e-8).toInt()
        } else {
            // Other bot types, or no hopper loaded (a null botType fails the equality), keep the
            // empty block at half the screen, e.g. 1080 px → 540 px.
            view.findViewById<ConstraintLayout>(R.id.openPositionVersionTwoDataConstraintLayout).layoutParams.width = screenWidth
            view.findViewById<ConstraintLayout>(R.id.openPositionBackgroundConstraintLayout).layoutParams.width = screenWidth
            view.findViewById<ConstraintLayout>(R.id.openPositionEmptyConstraintLayout).layoutParams.width = (screenWidth * 0.5).toInt()
        }

        // Any null along the ticker lookup (no tickers, no entry, no last price) falls back to
        // "0.0"; a null pair is looked up under "BTCUSDT".
        val lastPriceString = TickerStore.instance.getTickers()?.get(position.pair ?: "BTCUSDT")?.last ?: DEFAULT_DECIMAL

        val lastPrice = lastPriceString.toDouble()
        val positionAmount = (position.amount ?: DEFAULT_DECIMAL).toDouble()
        val positionAmountString = position.amount ?: DEFAULT_INTEGER
        val positionCostString = position.cost ?: DEFAULT_INTEGER
        val positionCost = (position.cost ?: DEFAULT_DECIMAL).toDouble()
        val positionProfit = position.percentageProfit
        // Strips separators and then the quote currency, e.g. pair "BTC-USDT" with currency "USDT"
        // → "BTCUSDT" → "BTC".
        var staticPair = (position.pair ?: "")
        staticPair = staticPair.replace("-", "")
        staticPair = staticPair.replace("-", "")
        staticPair = staticPair.replace("/", "")
        staticPair = staticPair.replace("\\", "")
        val pair = staticPair.replace(position.currency ?: "", "")

        view.findViewById<TextView>(R.id.openPositionVersionTwoPairText).setText(position.pair)

        val entryPrice = (position.rate ?: DEFAULT_DECIMAL).toDouble()

        // Compares the entry rate, 0.0 when null, with the sell-side price TickerStore holds for
        // the raw, unstripped pair string.
        val percentageChange: Double = MarketUtils.percentChange(entryPrice, TickerStore.instance.getPrice("sell", position.pair ?: ""))

        // Zero counts as a gain and gets the "+" and the positive colour; the number is printed by
        // Double.toString with no rounding, e.g. 2.5 → "+2.5 %".
        if (percentageChange >= 0) {
            view.findViewById<TextView>(R.id.openPositionVersionTwoPercentage).setText("+" + percentageChange + PERCENT_SUFFIX)
            view.findViewById<TextView>(R.id.openPositionVersionTwoPercentage).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else {
            view.findViewById<TextView>(R.id.openPositionVersionTwoPercentage).setText(percentageChange.toString() + PERCENT_SUFFIX)
            view.findViewById<TextView>(R.id.openPositionVersionTwoPercentage).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
        }

        // Runs after the colour branch, so an out-of-range value replaces the text with
        // "Connecting" but keeps the colour already set, e.g. -100.0 stays negative-coloured.
        if (percentageChange <= -100.0 || percentageChange > 1.0e15) {
            view.findViewById<TextView>(R.id.openPositionVersionTwoPercentage).setText("Connecting")
        }

        // Amount and cost are parsed from the raw strings, "0" when null, and shown through
        // NumberFormatter.formatPlainDecimal.
        view.findViewById<TextView>(R.id.openPositionVersionTwoAmountValue).setText(NumberFormatter.formatPlainDecimal(positionAmountString.toDouble()))
        view.findViewById<TextView>(R.id.openPositionVersionCostValue).setText(NumberFormatter.formatPlainDecimal(positionCostString.toDouble()))

        // Flags are compared with the string "1"; null or any other value takes the else branch,
        // so a missing hold flag shows as open and a missing TSL or DCA flag as off.
        if (position.hold == "1") {
            view.findViewById<TextView>(R.id.openPositionPositionHoldValue).setText(fragment.getString(R.string.hold))
        } else {
            view.findViewById<TextView>(R.id.openPositionPositionHoldValue).setText(fragment.getString(R.string.open))
        }

        if (position.trailingStopLossEnabled == "1") {
            view.findViewById<TextView>(R.id.openPositionVersionTSLValue).setText(fragment.getString(R.string.on))
        } else {
            view.findViewById<TextView>(R.id.openPositionVersionTSLValue).setText(fragment.getString(R.string.off))
        }

        if (position.dcaEnabled == "1") {
            view.findViewById<TextView>(R.id.openPositionVersionDCAValue).setText(fragment.getString(R.string.on))
        } else {
            view.findViewById<TextView>(R.id.openPositionVersionDCAValue).setText(fragment.getString(R.string.off))
        }

        if (position.buyTime != null) {
            // buyTime is read as seconds and scaled to milliseconds for Date, e.g. "90" → 90000
            // ms.
            val createdAt = Date((position.buyTime ?: DEFAULT_INTEGER).toLong() * 1000)
            val formattedDuration = RelativeTime.DurationFormatter.formatCompactTimeAgo(createdAt)
            view.findViewById<TextView>(R.id.openPositionVersionAgeValue).setText(formattedDuration)
        }
        if (position.sellTime != null) {
            val createdAt = Date((position.buyTime ?: DEFAULT_INTEGER).toLong() * 1000)
            val formattedDuration = RelativeTime.DurationFormatter.formatCompactTimeAgo(createdAt)
            view.findViewById<TextView>(R.id.openPositionVersionAgeValue).setText(formattedDuration)
        }
    }
}
