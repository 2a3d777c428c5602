/*
 * Fills one trade-history row in a RecyclerView from a HopperTradeHistory. bind turns the full
 * timestamp into a month-day label, sets the pair and total, and shortens the trigger through
 * formatTriggerLabel. It also colours the buy/sell side label and shows the result as a
 * two-decimal percentage coloured by its sign. Missing text fields show "-", and a missing or
 * unusable result shows "--" in white. Every view is looked up by id on each bind instead of being
 * cached.
 */
package app.positions2

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.hopper.ui.PositionsDashboardFragment

import com.mellavel.BaseApplication
import com.mellavel.R

import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory

import java.text.SimpleDateFormat

class TradeHistoryViewHolder(
    view: View,
    fragment: PositionsDashboardFragment
) : RecyclerView.ViewHolder(view) {
    var rootView: View

    init {
        this.rootView = view
        initViews()
    }

    fun initViews() {

    }

    /**
     * Maps a trigger description to a short label by case-insensitive substring match, and the
     * first matching branch wins. Order therefore matters: "auto-sync" must be tested before
     * "sync", and "trailing-stop-loss" gives "TSL" because "trailing" comes before "stop-loss".
     * Text that matches no branch has its hyphens turned into spaces and its first letter
     * upper-cased, so "price-cross" becomes "Price cross".
     */
    fun formatTriggerLabel(triggerText: String): String {
        val lowerCaseLevel = triggerText.lowercase()
        return when {
            lowerCaseLevel.contains("signal") -> "Signal"
            lowerCaseLevel.contains("strategy") -> "Strategy"
            lowerCaseLevel.contains("short") -> "Short"
            lowerCaseLevel.contains("auto-sync") -> "Autosync"
            lowerCaseLevel.contains("sync") -> "Synced"
            lowerCaseLevel.contains("app") -> "App"
            lowerCaseLevel.contains("tradingview") -> "TV alert"
            lowerCaseLevel.contains("trigger") -> "Trigger"
            lowerCaseLevel.contains("take-profit") -> "Profit"
            lowerCaseLevel.contains("trailing") -> "TSL"
            lowerCaseLevel.contains("stop-loss") -> "SL"
            lowerCaseLevel.contains("auto-close") -> "Autoclose"
            lowerCaseLevel.contains("dollar") -> "DCA"
            lowerCaseLevel.contains("dca") -> "DCA"
            lowerCaseLevel.contains("manual") -> "Manual"
            else -> {
                triggerText.replace("-", " ").capitalize()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(history: HopperTradeHistory) {
        // Parses with the pattern and the device default locale, then keeps only month and day, so
        // a stored month 07 and day 14 shows "07-14". A null date uses the fixed fallback
        // timestamp, and a string not matching the pattern makes parse throw ParseException.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = simpleDateFormat.parse(history.date ?: "2099-01-01 00:00:00")
        val newFormat = SimpleDateFormat("MM-dd").format(date)
        rootView.findViewById<TextView>(R.id.historyDateValue).text = newFormat

        rootView.findViewById<TextView>(R.id.historyPositionPairText).text = history.pair ?: "-"
        rootView.findViewById<TextView>(R.id.historyTriggerValue).text =
            formatTriggerLabel((history.triggerStrategy ?: "-").capitalize())
        rootView.findViewById<TextView>(R.id.historyTotalValue).text = history.total ?: "-"

        // Only a type of exactly "buy" gets the buy label and positive colour; any other value,
        // including null, is shown as a sell in the negative colour. When isShort() returns "1",
        // ", Short" is added to the label.
        if (history.type == "buy") {
            if (history.isShort() == "1") {
                rootView.findViewById<TextView>(R.id.historyOrderType).text = "Buy, Short"
                rootView.findViewById<TextView>(R.id.historyOrderType)
                    .setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.positive_color
                        )
                    )
            } else {
                rootView.findViewById<TextView>(R.id.historyOrderType).text = "Buy"
                rootView.findViewById<TextView>(R.id.historyOrderType)
                    .setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.positive_color
                        )
                    )
            }
        } else {
            if (history.isShort() == "1") {
                rootView.findViewById<TextView>(R.id.historyOrderType).text = "Sell, Short"
                rootView.findViewById<TextView>(R.id.historyOrderType)
                    .setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.negative_color
                        )
                    )
            } else {
                rootView.findViewById<TextView>(R.id.historyOrderType).text = "Sell"
                rootView.findViewById<TextView>(R.id.historyOrderType)
                    .setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.negative_color
                        )
                    )
            }
        }

        // The result with null replaced by "0", used for the parse and sign checks; the displayed
        // number is formatted from history.result itself.
        val checkValue = history.result ?: "0"
        if (checkValue.contains(",") && checkValue.contains(".")) {

        }
        // A null or empty result skips to "--" in white. A parsable value at or above zero is
        // shown in the positive colour, so "3.456" gives "3.46%". A negative one uses the negative
        // colour, so "-1.2" gives "-1.20%". String.format uses the default locale, so the decimal
        // separator can appear as a comma.
        if (history.result != "" && history.result != null) {

            // Values that cannot be parsed, such as those with both separators, fall through to
            // the "--" branch.
            if ((checkValue.toDoubleOrNull() ?: 0.0) >= 0) {
                if (checkValue.toDoubleOrNull() == null) {
                    rootView.findViewById<TextView>(R.id.historyResultValue).text = "--"
                    rootView.findViewById<TextView>(R.id.historyResultValue)
                        .setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.getInstance(),
                                R.color.white
                            )
                        )
                } else {
                    rootView.findViewById<TextView>(R.id.historyResultValue).text =
                        (String.format("%.2f", (history.result ?: "0").toDouble())) + "%"
                    rootView.findViewById<TextView>(R.id.historyResultValue)
                        .setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.getInstance(),
                                R.color.positive_color
                            )
                        )
                }
            } else {
                if (checkValue.contains(",") && checkValue.contains(".")) {
                    rootView.findViewById<TextView>(R.id.historyResultValue).text = "--"
                    rootView.findViewById<TextView>(R.id.historyResultValue)
                        .setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.getInstance(),
                                R.color.white
                            )
                        )
                } else {
                    rootView.findViewById<TextView>(R.id.historyResultValue).text =
                        (String.format("%.2f", (history.result ?: "0").toDouble())) + "%"
                    rootView.findViewById<TextView>(R.id.historyResultValue)
                        .setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.getInstance(),
                                R.color.negative_color
                            )
                        )
                }
            }
        } else {
            rootView.findViewById<TextView>(R.id.historyResultValue).text = "--"
            rootView.findViewById<TextView>(R.id.historyResultValue)
                .setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.getInstance(),
                        R.color.white
                    )
                )

        }
    }
}
