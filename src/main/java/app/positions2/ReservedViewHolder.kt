/*
 * Fills one reserved-position row from a HopperReserved: the pair, the amount, the entry rate as
 * price, the value field as cost, and a signed, coloured percentage change between the entry rate
 * and the live sell price from TickerStore.
 */
package app.positions2

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.format.NumberFormatter
import app.format.RelativeTime
import app.hopper.ui.PositionsDashboardFragment
import com.mellavel.BaseApplication
import com.mellavel.R
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Date
import unnamed.HopperReserved

class ReservedViewHolder(view: View, fragment: PositionsDashboardFragment) : RecyclerView.ViewHolder(view) {
    var view: View = view

    init {
        initialize()
    }

    fun initialize() {}

    fun bind(position: HopperReserved) {
        val positionAmount = position.amount ?: "0"
        val positionRate = position.rate ?: "0"
        val positionValue = position.value ?: "0"

        val df = DecimalFormat("#.##")
        df.setRoundingMode(RoundingMode.CEILING)

        view.findViewById<TextView>(R.id.reservedPositionPairText).setText(position.pair)

        var date: Date? = null

        if (position.buyTime != null) {
            date = Date((position.buyTime ?: "0").toLong() * 1000)
            RelativeTime.DurationFormatter.formatShortTimeAgo(date)
        } else {
            date = Date((position.sellTime ?: "0").toLong() * 1000)
            RelativeTime.DurationFormatter.formatShortTimeAgo(date)
        }

        view.findViewById<TextView>(R.id.reservedPositionAmountValue).setText(NumberFormatter.formatPlainDecimal(positionAmount.toDouble()))

        // This reads positionRate, so a null rate counts as 0.
        val entryPrice = positionRate.toDouble()

        // percentChange gets the entry rate and the sell-side price TickerStore holds for the raw
        // pair string; a null pair is passed as an empty string.
        var percentageChange: Double = MarketUtils.percentChange(entryPrice, TickerStore.instance.getPrice("sell", position.pair ?: ""))

        // Zero counts as a gain: it gets "+" and the positive colour, with the number printed
        // unrounded by Double.toString.
        if (percentageChange >= 0) {
            view.findViewById<TextView>(R.id.reservedPositionPercentage).setText("+" + percentageChange.toString() + " %")
            view.findViewById<TextView>(R.id.reservedPositionPercentage).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else {
            view.findViewById<TextView>(R.id.reservedPositionPercentage).setText(percentageChange.toString() + " %")
            view.findViewById<TextView>(R.id.reservedPositionPercentage).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
        }

        // This check runs after the colour branch, so values at or below -100 or above 1.0e15 show
        // "Connecting" while keeping the colour set above.
        if (percentageChange <= -100.0 || percentageChange > 1.0e15) {
            view.findViewById<TextView>(R.id.reservedPositionPercentage).setText("Connecting")
        }

        // The price label shows the entry rate and the cost label shows the value field, both
        // through formatPlainDecimal.
        view.findViewById<TextView>(R.id.reservedPositionPriceValue).setText(NumberFormatter.formatPlainDecimal(positionRate.toDouble()))
        view.findViewById<TextView>(R.id.reservedPositionVersionCostValue).setText(NumberFormatter.formatPlainDecimal(positionValue.toDouble()))
    }
}
