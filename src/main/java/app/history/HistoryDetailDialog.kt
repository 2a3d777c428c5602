/*
 * Shows one trade-history record in a bottom sheet. onCreate applies the bottom-sheet theme.
 * onCreateView inflates the layout, then calls bindViews, setupCloseButton and bindHistory in that
 * order, because the later two use the lateinit view fields that bindViews assigns. bindHistory
 * reads the record from HopperStateHolder.instance.tradeHistory rather than from fragment
 * arguments, so that holder must be set before the dialog is shown. Missing fields fall back to
 * empty text, zero amounts or a fixed default date, and the pair card is tinted by trade type.
 */
package app.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import app.format.RelativeTime
import app.model2.HopperStateHolder

import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class HistoryDetailDialog : BottomSheetDialogFragment() {

    lateinit var rootView: View
    lateinit var pairCardView: CardView
    lateinit var pairText: TextView
    lateinit var amountText: TextView
    lateinit var totalAmountText: TextView
    lateinit var rateAmountText: TextView
    lateinit var timeText: TextView
    lateinit var triggerText: TextView
    lateinit var exchangeText: TextView
    lateinit var dateText: TextView
    lateinit var timeDateText: TextView

    lateinit var closeButton: ImageView

    /**
     * Fills every text view from the shared trade record and relies on bindViews having run first;
     * otherwise reading an unset lateinit field throws UninitializedPropertyAccessException.
     */
    fun bindHistory() {
        val history: HopperTradeHistory? = HopperStateHolder.instance.tradeHistory

        pairText.text = history?.pair ?: ""
        rateAmountText.text = (history?.rate ?: "0").toDouble().toString()
        totalAmountText.text = (history?.total ?: "0").toDouble().toString()
        amountText.text = (history?.amount ?: "0").toDouble().toString()

        val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // The stored date must match the yyyy-MM-dd HH:mm:ss pattern exactly, or parse throws
        // DateTimeParseException.
        val localDate = LocalDateTime.parse(history?.date ?: "2099-01-01 00:00:00", dateTimeFormatter)
        // The parsed value has no zone, so it is read as UTC before being turned into a
        // java.util.Date instant.
        val zoneId = ZoneId.of("UTC")
        val zonedDateTime = localDate.atZone(zoneId)
        val date = Date.from(zonedDateTime.toInstant())
        timeText.text = RelativeTime.formatTimeAgo(date)
        triggerText.text = history?.triggerStrategy ?: ""
        exchangeText.text = history?.exchange ?: ""

        // These SimpleDateFormat instances use the device's default time zone, so the shown date
        // and time are the UTC instant shifted to local time and can differ from the stored text.
        val dateFormat : DateFormat = SimpleDateFormat("yyyy-MM-dd")
        val timeFormat : DateFormat = SimpleDateFormat("HH:mm:ss")

        dateText.text = dateFormat.format(date)
        timeDateText.text = timeFormat.format(date)

        // Lowercasing with Locale.ROOT makes the match case-insensitive on any device locale:
        // "BUY" or "Market Buy" give positive_color, while "SELL", any other value or null give
        // negative_color.
        val isBuy : Boolean = (history?.type?.lowercase(Locale.ROOT) ?: "").contains("buy")
        if (isBuy) {
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance!!, R.color.positive_color))
        } else {
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance!!, R.color.negative_color))
        }
    }

    fun bindViews() {
        pairCardView = rootView.findViewById(R.id.historyDialogOverviewPairCardView)
        pairText = rootView.findViewById(R.id.historyDialogDetailCurrencyPairText)
        amountText = rootView.findViewById(R.id.historyDialogDetailAmountText)
        totalAmountText = rootView.findViewById(R.id.historyDialogTotalValueText)
        rateAmountText = rootView.findViewById(R.id.historyDialogRateValueText)
        timeText = rootView.findViewById(R.id.historyDialogDateAdded)
        triggerText = rootView.findViewById(R.id.historyDetailTriggerValue)
        exchangeText = rootView.findViewById(R.id.historyDetailExchangeValue)
        dateText = rootView.findViewById(R.id.historyDetailDateValue)
        timeDateText = rootView.findViewById(R.id.historyDetailTimeValue)
        closeButton = rootView.findViewById(R.id.historyDetailBottomCloseButton)
    }

    /**
     * closeButton must already be set by bindViews when this runs; a click dismisses the bottom
     * sheet.
     */
    fun setupCloseButton() {
        closeButton.setOnClickListener {
            this.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to be applied before the dialog is built, so it belongs in onCreate rather
        // than onCreateView.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
            R.layout.fragment_history_detail_dialog,
            container,
            false
        )

        bindViews()
        setupCloseButton()
        bindHistory()
        return rootView
    }
}
