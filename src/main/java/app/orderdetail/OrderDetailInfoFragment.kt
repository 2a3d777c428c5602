/*
 * Shows the details of the order held by the HopperStateHolder singleton. The order is read once,
 * when the fragment object is built. onCreateView inflates the layout, runs findViews to fill the
 * lateinit views, then runs bindOrder. Numeric strings are reformatted, and values that do not
 * parse show as empty text. The order date is read as UTC and split into a relative age, a date
 * and a time.
 */
package app.orderdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.format.NumberFormatter as CurrencyFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.order_detail.screen.OrderPositionDetailScreen
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import unnamed.HopperOrder

class OrderDetailInfoFragment : Fragment() {

    var screen: OrderPositionDetailScreen? = null

    /**
     * Set only in onCreateView. Calling findViews or bindOrder before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    lateinit var targetCurrency: TextView

    lateinit var orderType: TextView

    lateinit var pair: TextView

    lateinit var age: TextView

    lateinit var amount: TextView

    lateinit var rate: TextView

    lateinit var cost: TextView

    lateinit var trigger: TextView

    lateinit var date: TextView

    lateinit var time: TextView

    /**
     * Evaluated when the fragment instance is constructed, so a later change to the holder's order
     * is not seen by this instance.
     */
    val order: HopperOrder? = HopperStateHolder.getInstance().order


    fun updateDateTime() {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        // Orders without a date fall back to a far-future placeholder
        val dateString = order?.date ?: "2099-01-01 00:00:00"

        // LocalDateTime.parse throws DateTimeParseException unless the string matches the pattern
        // exactly. The parsed time is treated as UTC.
        val date1 = Date.from(
            LocalDateTime.parse(dateString, formatter).atZone(ZoneId.of("UTC")).toInstant()
        )

        // SimpleDateFormat uses the device's default time zone. A stored 12:00:00 therefore shows
        // as 14:00:00 on a device at UTC+2.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")

        val timeFormatter = SimpleDateFormat("HH:mm:ss")

        age.text = RelativeTime.formatTimeAgo(date1)

        date.text = dateFormatter.format(date1)

        time.text = timeFormatter.format(date1)

    }

    fun bindOrder() {
        // The target currency label and the pair label both show order.pair.
        targetCurrency.text = order?.pair ?: ""

        val orderTypeString = order?.orderType ?: ""

        // Only the first character is capitalised, so "limit" becomes "Limit".
        orderType.text = orderTypeString.replaceFirstChar { it.titlecase() }

        pair.text = order?.pair ?: ""

        val amountString = order?.amount ?: ""

        amount.text = amountString.toDoubleOrNull()?.let { CurrencyFormatter.formatPlainDecimal(it) } ?: ""

        val rateString = order?.rate ?: ""

        rate.text = rateString.toDoubleOrNull()?.let { CurrencyFormatter.formatPlainDecimal(it) } ?: ""

        val costString = order?.cost ?: ""

        cost.text = costString.toDoubleOrNull()?.let { CurrencyFormatter.formatPlainDecimal(it) } ?: ""

        val orderTriggerString = order?.orderTrigger ?: ""

        // Every hyphen becomes a space before capitalising, so "stop-loss" becomes "Stop loss".
        trigger.text = orderTriggerString.replace("-", " ").replaceFirstChar { it.titlecase() }

        updateDateTime()
    }

    fun findViews() {
        targetCurrency = rootView.findViewById(R.id.orderDetailScreenTargetCurrency)

        orderType = rootView.findViewById(R.id.orderDetailScreenPairOrderTypeText)

        pair = rootView.findViewById(R.id.orderDetailScreenPairValueText)

        age = rootView.findViewById(R.id.orderDetailScreenAgeValueText)

        amount = rootView.findViewById(R.id.orderDetailScreenAmountValueText)

        rate = rootView.findViewById(R.id.orderDetailScreenRateValueText)

        cost = rootView.findViewById(R.id.orderDetailScreenCostValueText)

        trigger = rootView.findViewById(R.id.orderDetailScreenTriggerValueText)

        date = rootView.findViewById(R.id.orderDetailScreenDateValueText)

        time = rootView.findViewById(R.id.orderDetailScreenTimeValueText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With as?, screen stays null when the host activity is of another type.
        screen = activity as? OrderPositionDetailScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_order_position_detail_info,
            container,
            false
        )

        // Must come before bindOrder, because bindOrder writes to the views that this call
        // assigns.
        findViews()

        bindOrder()

        return rootView
    }
}
