/*
 * Shows one past trade on a detail screen, reading the trade from the shared HopperStateHolder
 * rather than from the launching intent, so that holder must be filled before this activity opens.
 * onCreate inflates the layout, bindViews caches the views and takes the trade, and bindData fills
 * every field through the helper methods. When the trade or one of its fields is null, the screen
 * shows an empty string, a zero or "-".
 */
package com.mellavel.screens.main_tab.positions.detail_screens.history_detail.screen

import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.format.NumberFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

class HistoryPositionDetailScreen : BaseActivity() {
    /**
     * These views are assigned only in bindViews, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var targetCurrency: TextView
    lateinit var historyType: TextView
    lateinit var pair: TextView
    lateinit var age: TextView
    lateinit var amount: TextView
    lateinit var rate: TextView
    lateinit var fee: TextView
    lateinit var total: TextView
    lateinit var date: TextView
    lateinit var time: TextView
    lateinit var exchange: TextView
    lateinit var result: TextView
    lateinit var trigger: TextView
    lateinit var name: TextView
    lateinit var backButton: ConstraintLayout

    /**
     * Stays null when the holder has no trade, and every reader below falls back to a default in
     * that case.
     */
    var trade: HopperTradeHistory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_history_position_screen_activity)
        // Must run before bindData, because bindData reads the lateinit views and the trade that
        // bindViews sets.
        bindViews()
        bindData()
        setupBackButton()
    }

    fun bindViews() {
        targetCurrency = findViewById(R.id.historyDetailScreenTargetCurrency)
        historyType = findViewById(R.id.historyDetailScreenPairOrderTypeText)
        pair = findViewById(R.id.historyDetailScreenPairValueText)
        age = findViewById(R.id.historyDetailScreenAgeValueText)
        amount = findViewById(R.id.historyDetailScreenAmountValueText)
        rate = findViewById(R.id.historyDetailScreenRateValueText)
        fee = findViewById(R.id.historyDetailScreenFeeValueText)
        total = findViewById(R.id.historyDetailScreenTotalText)
        date = findViewById(R.id.historyDetailScreenDateValueText)
        time = findViewById(R.id.historyDetailScreenTimeValueText)
        exchange = findViewById(R.id.historyDetailScreenExchangeValueText)
        result = findViewById(R.id.historyDetailScreenResultValueText)
        trigger = findViewById(R.id.historyDetailScreenTriggerValueText)
        name = findViewById(R.id.historyDetailScreenNameValueText)
        backButton = findViewById(R.id.historyDetailScreenBackButton)

        trade = HopperStateHolder.instance.tradeHistory
    }

    fun bindData() {
        updateTypeLabel()
        updateResultView()
        updateDateTime()

        pair.text = trade?.pair ?: ""
        amount.text = NumberFormatter.formatPlainDecimal(trade?.amount?.toDouble() ?: 0.0)
        rate.text = NumberFormatter.formatPlainDecimal((trade?.rate ?: "0.0").toDouble())
        fee.text = NumberFormatter.formatPlainDecimal((trade?.fee ?: "0.0").toDouble())
        total.text = NumberFormatter.formatPlainDecimal((trade?.total ?: "0.0").toDouble())
        exchange.text = formatExchangeName(trade?.exchange ?: "")
        targetCurrency.text = trade?.currency ?: ""

        if (trade?.triggerStrategy != null) {
            trigger.text = trade?.triggerStrategy ?: ""
        } else {
            trigger.text = "-"
        }
    }

    fun updateTypeLabel() {
        // A null type leaves the label as the layout set it. Any type other than "buy" is shown as
        // a sell, and isShort "1" adds the short label, for example "Sell, Short".
        if (trade?.type != null) {
            if (trade?.type == "buy") {
                historyType.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                if (trade?.isShort == "1") {
                    historyType.text = getString(R.string.buy) + ", " + getString(R.string._short)
                    return
                }
                historyType.text = getString(R.string.buy)
                return
            }

            historyType.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
            if (trade?.isShort == "1") {
                historyType.text = getString(R.string.sell) + ", " + getString(R.string._short)
                return
            }
            historyType.text = getString(R.string.sell)
        }
    }

    fun updateResultView() {
        val resultString = if (trade?.result != null && trade?.result != "") (trade?.result).orEmpty() else "0"
        if (trade?.result != null && trade?.result != "") {
            // Rounds to two places using the device locale, so "-3.456" shows as "-3.46%" in the
            // negative colour. "0" shows as "0.00%" in the positive colour, because the test is >=
            // 0.
            result.text = String.format("%.2f", (trade?.result ?: "0").toDouble()) + "%"
            if (resultString.toDouble() >= 0) {
                result.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                return
            }

            result.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
            return
        }

        // No result available: show a neutral placeholder
        result.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
        result.text = "-"
    }

    fun updateDateTime() {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // Trade dates are given in UTC; a far-future date stands in when none is set
        val dateWithTime = trade?.date ?: "2099-01-01 00:00:00"
        // The date string must match the pattern exactly, for example with a space rather than
        // "T"; otherwise parse throws DateTimeParseException.
        val zonedDateTime = LocalDateTime.parse(dateWithTime, formatter)
        val dateFromZonedDateTime = Date.from(zonedDateTime.atZone(ZoneId.of("UTC")).toInstant())

        // SimpleDateFormat uses the device's default time zone, so the UTC instant is shown as
        // local date and time.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val timeFormatter = SimpleDateFormat("HH:mm:ss")

        age.text = RelativeTime.formatTimeAgo(dateFromZonedDateTime)
        date.text = dateFormat.format(dateFromZonedDateTime)
        time.text = timeFormatter.format(dateFromZonedDateTime)
    }

    /**
     * "gdax" is matched on the argument, but the other cases read trade.exchange. Any other name
     * only has its first letter upper-cased, so "kraken" becomes "Kraken".
     */
    fun formatExchangeName(exchangeName: String): String {
        if (exchangeName == "gdax") {
            return "Coinbase Pro"
        }

        if (trade?.exchange == "binance_us") {
            return "Binanceus"
        }

        return (trade?.exchange ?: "").capitalize()
    }

    fun setupBackButton() {
        // finish closes only this activity and returns to whichever screen launched it.
        backButton.setOnClickListener { finish()  }
    }
}
