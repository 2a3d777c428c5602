/*
 * Fills one order row from a HopperOrder: the order's date string is parsed as UTC and shown as a
 * short relative age, cost and amount are shown through NumberFormatter.formatTruncated, and the
 * order type becomes a coloured BUY or SELL label.
 */
package app.positions2

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.format.NumberFormatter
import app.format.RelativeTime
import app.hopper.ui.PositionsDashboardFragment
import com.mellavel.BaseApplication
import com.mellavel.R
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import unnamed.HopperOrder

class OrderViewHolder(view: View, fragment: PositionsDashboardFragment) : RecyclerView.ViewHolder(view) {
    var view: View = view

    init {
        initialize()
    }

    fun initialize() {}

    fun bind(order: HopperOrder) {
        // The date must match this pattern exactly or LocalDateTime.parse throws
        // DateTimeParseException; a null date falls back to the fixed default string.
        val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val utcZone: ZoneId = ZoneId.of("UTC")
        val dateTime: LocalDateTime = LocalDateTime.parse(order.date ?: "2099-01-01 00:00:00", formatter)
        // The parsed wall-clock time is taken as UTC whatever the device zone, e.g. "… 12:00:00"
        // means 12:00 UTC.
        val date = Date.from(dateTime.atZone(utcZone).toInstant())

        view.findViewById<TextView>(R.id.orderPositionTwoPairText).setText(order.pair)
        view.findViewById<TextView>(R.id.orderPositionCostValue).setText(NumberFormatter.formatTruncated((order.cost ?: "0").toDouble()))
        view.findViewById<TextView>(R.id.orderPositionAmountValue).setText(NumberFormatter.formatTruncated((order.amount ?: "0").toDouble()))
        view.findViewById<TextView>(R.id.orderPositionAgeValue).setText(RelativeTime.DurationFormatter.formatShortTimeAgo(date))

        // Matching is a case-insensitive substring test, so "market_buy" shows BUY; buy is tested
        // first, so a type containing both words shows BUY.
        if ((order.orderType ?: "").lowercase(Locale.ROOT).contains("buy")) {
            view.findViewById<TextView>(R.id.orderPositionOrderType).setText("BUY")
            view.findViewById<TextView>(R.id.orderPositionOrderType).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else if ((order.orderType ?: "").lowercase(Locale.ROOT).contains("sell")) {
            view.findViewById<TextView>(R.id.orderPositionOrderType).setText("SELL")
            view.findViewById<TextView>(R.id.orderPositionOrderType).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
        } else {
            // Any other type, or a null one, clears the label but still sets the negative colour.
            view.findViewById<TextView>(R.id.orderPositionOrderType).setText("")
            view.findViewById<TextView>(R.id.orderPositionOrderType).setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
        }
    }
}
