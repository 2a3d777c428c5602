/*
 * Fills one short-position row with the pair, the formatted amount, two signed percentages and an
 * age. computeResultPercentages turns the position's rates and a price from TickerStore into two
 * percentages rounded to two decimals. bind colours each percentage positive or negative and
 * replaces out-of-range values with "Connecting". The age comes from the buy time when buyTrigger
 * is set, and otherwise from the sell time.
 */
package app.positions2

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.analytics.TickerStore
import app.format.NumberFormatter
import app.format.RelativeTime
import app.hopper.ui.PositionsDashboardFragment

import com.mellavel.BaseApplication
import com.mellavel.R

import java.util.Date

import kotlin.math.absoluteValue
import kotlin.math.roundToLong

import unnamed.HopperShortPosition

class ShortPositionViewHolder(view: View, fragment: PositionsDashboardFragment) : RecyclerView.ViewHolder(view) {

    lateinit var rateText: TextView
    var rootView: View = view

    init {
        initViews()
    }

    fun initViews() {
    }

    /**
     * Example: startRate 100, rate 100 and price 90 give priceDifference 10, newRate 100 and
     * profitBalanceDifference 90. profitFactor is 100 - 111.11 = -11.11, which is flipped to
     * 11.11. The second value is 10 / 90 * 100 = 11.11. Both values are kept to two decimals by
     * scaling, rounding and unscaling.
     */
    fun computeResultPercentages(position: HopperShortPosition): Pair<Double, Double> {
        val startValue = (position.startRate ?: "0").toDouble()
        val currentValue = (position.rate ?: "0").toDouble()
        val currentRate = TickerStore.getInstance().getPrice("buy", position.pair ?: "")
        val priceDifference = (currentValue - currentRate).toDouble()
        // newRate always equals currentValue, because priceDifference was taken from currentValue.
        val newRate = currentRate + priceDifference
        val profitBalanceDifference = currentRate - (currentValue - startValue)
        // The zero check avoids dividing by zero when currentRate equals rate minus startRate.
        val profitFactor = if (profitBalanceDifference == 0.0) 0.0 else 100 - (newRate / profitBalanceDifference) * 100
        var result = profitFactor
        // The sign is inverted, and zero stays zero.
        if (result < 0) {
            result = result.absoluteValue
        } else if (result > 0) {
            result = -result.absoluteValue
        }
        // With a zero currentRate and a nonzero priceDifference, this is infinite; roundToLong
        // clamps it to Long.MAX_VALUE or MIN_VALUE.
        var actual = (priceDifference / currentRate) * 100

        return Pair((result * 100.0).roundToLong() / 100.0, (actual * 100.0).roundToLong() / 100.0)
    }

    fun bind(position: HopperShortPosition) {
        // Pair name
        rootView.findViewById<TextView>(R.id.shortPositionPairText).text = position.pair

        // Amount
        val amount = (position.amount ?: "0").toDouble()
        val amountValue = NumberFormatter.formatPlainDecimal(amount)
        rootView.findViewById<TextView>(R.id.shortPositionAmountValue).text = amountValue

        // Result & Actual % / Investment

        val tickers = TickerStore.getInstance().tickers
        val ticker = tickers?.get(position.pair ?: "BTCUSDT")
        val currentPrice = (ticker?.last ?: "0.0").toDouble()


        val amountPrice = (position.amount ?: "0.0").toDouble() * currentPrice
        val buyRate = (position.amount ?: "0.0").toDouble() * (position.buyRate ?: "0.0").toDouble()

        val investment = amountPrice - buyRate

        val result = computeResultPercentages(position)

        // result.first, the sign-flipped factor, is shown in the Actual field, and result.second,
        // the price-difference percentage, is shown in the Result field.
        var actual = result.first

        var profit = result.second

        if (profit >= 0.0) {
            rootView.findViewById<TextView>(R.id.shortPositionResultValue).text = "+$profit %"
            rootView.findViewById<TextView>(R.id.shortPositionResultValue).setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
        }
        else {
            rootView.findViewById<TextView>(R.id.shortPositionResultValue).text = "${profit} %"
            rootView.findViewById<TextView>(R.id.shortPositionResultValue).setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
        }

        // This runs after the sign branch, so it overwrites the number while the colour set above
        // stays. The bounds catch the scaled Long.MAX_VALUE or MIN_VALUE that an infinite
        // percentage becomes.
        if (profit <= -100 || profit > 1E15) {
            rootView.findViewById<TextView>(R.id.shortPositionResultValue).text = "Connecting"
        }

        if (actual >= 0.0) {
            rootView.findViewById<TextView>(R.id.shortPositionActualValue).text = "+$actual %"
            rootView.findViewById<TextView>(R.id.shortPositionActualValue).setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
        }
        else {
            rootView.findViewById<TextView>(R.id.shortPositionActualValue).text = "${actual} %"
            rootView.findViewById<TextView>(R.id.shortPositionActualValue).setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
        }

        if (actual <= -100 || actual > 1E15) {
            rootView.findViewById<TextView>(R.id.shortPositionActualValue).text = "Connecting"
        }

        // Age
        var date: Date
        // Times are epoch seconds scaled to milliseconds; a missing time becomes 0, and a
        // non-numeric string makes toLong throw NumberFormatException.
        if (position.buyTrigger != null) {
            date = Date((position.buyTime ?: "0").toLong() * 1000)
            rootView.findViewById<TextView>(R.id.shortPositionAgeValue).text = RelativeTime.formatDuration(date)
        }
        else {
            date = Date((position.sellTime ?: "0").toLong() * 1000)
            rootView.findViewById<TextView>(R.id.shortPositionAgeValue).text = RelativeTime.formatDuration(date)
        }
    }
}
