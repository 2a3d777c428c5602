/*
 * Shows the details of one open trading position: pair, amount, rate, live ticker prices, profit,
 * trigger, IDs, DCA and TSL flags, and order time. onCreateView inflates the layout. bindViews
 * resolves every view and takes a starting position from HopperStateHolder. observePosition then
 * gives that position to the activity-scoped view model and rebinds each time its LiveData emits.
 * bindPosition runs the bind helpers in a fixed order inside one try block.
 */
package app.dca2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.format.NumberFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import app.position.settings.PositionPollingViewModel
import unnamed.HopperPosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OpenPositionDetailInfoFragment : Fragment() {

    /**
     * The position on screen. bindViews sets it from HopperStateHolder and each LiveData emission
     * replaces it; while it is null, bindPosition does nothing.
     */
    var position: HopperPosition? = null

    /**
     * activityViewModels scopes this view model to the host activity, so a position set here is
     * shared with other fragments of that activity.
     */
    val viewModel: PositionPollingViewModel by activityViewModels()

    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // This must be assigned before bindViews, because bindViews reads rootView to find every
        // child view.
        rootView = inflater.inflate(R.layout.fragment_open_position_detail_info, container, false)

        // Order matters: bindViews sets the lateinit views and the starting position, and
        // observePosition then passes that position to the view model and binds into those views.
        bindViews()
        hideDcaAndTsl()
        observePosition()
        return rootView
    }

    fun bindPosition()
    {
        // Skips binding when the fragment is not attached, since the helpers resolve strings and
        // colours through a context.
        if(isAdded)
        {
            if (position == null) return

            // Any exception, such as NumberFormatException from a non-numeric amount or rate,
            // stops binding at that field, and the later fields keep their previous text.
            try {
                pair!!.text = position!!.pair ?: ""
                bindPercentage()
                amount!!.text = NumberFormatter.formatPlainDecimal((position!!.amount ?: "0").toDouble())
                rate!!.text = NumberFormatter.formatPlainDecimal((position!!.rate ?: "0").toDouble())

                // A null pair looks up an empty key; when no ticker is found, the three price
                // fields show placeholders instead.
                val ticker = TickerStore.instance.getTicker(position!!.pair ?: "")
                last!!.text = ticker?.last ?: "NA"
                highestBid!!.text = ticker?.highestBid ?: "N/A"
                lowestAsk!!.text = ticker?.lowestAsk ?: "N/A"

                bindProfit()
                bindTrigger()

                orderID!!.text = position!!.id ?: "N/A"
                buyID!!.text = position!!.buyId ?: "N/A"
                bindDca()
                bindTsl()

                bindOrderTime()
            } catch (e: Exception)
            {
                FirebaseCrashlytics.getInstance().log(e.toString())
                Log.e("OpenPositionDetailInfo", "Error setting up texts: ${e.localizedMessage}")
            }
        }
    }

    fun bindPercentage()
    {
        // Compares the stored entry rate with the current sell price; a result of zero or more
        // gets a plus sign and the positive colour.
        val rate = (position?.rate ?: "0").toDouble()
        val currentPrice = TickerStore.instance.getPrice("sell", position?.pair ?: "")
        val percentChange = MarketUtils.percentChange(rate, currentPrice)

        if(percentChange >= 0)
        {
            percentage!!.text = "+$percentChange %"
            percentage!!.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        }
        else
        {
            percentage!!.text = "$percentChange %"
            percentage!!.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }

        // A change of -100 or less, or an absurdly large one, is shown as the connecting text
        // instead of a number, while the colour set above stays.
        if(percentChange <= -100.0 || percentChange > 1000000000000000.0)
        {
            percentage!!.text = context?.getString(R.string.connecting)
        }
    }

    fun bindProfit()
    {
        val sellPrice = TickerStore.instance.getPrice("sell", position?.pair ?: "")
        val amount = (position?.amount ?: "0.0").toDouble()
        // Profit is the current sell price times the held amount, minus the stored cost; for
        // example, sell 2.5 × amount 4 = 10, minus cost 8, gives a profit of 2, shown in the
        // positive colour.
        val soldValue = sellPrice * amount

        val bought = (position?.cost ?: "0.0").toDouble()

        var profit = soldValue - bought

        // Strips separators from the pair, then removes the position currency to leave the other
        // symbol as the unit label; for example, "BTC-USDT" with currency "BTC" becomes "BTCUSDT"
        // and then "USDT".
        val coinPair = (position?.pair ?: "").replace("-", "").replace("-", "").replace("/", "").replace("\\", "")
        val wantedProfit = coinPair.replace(position?.currency ?: "", "")

        difference!!.text = "${NumberFormatter.formatPlainDecimal(profit)} $wantedProfit"
        cost!!.text = "${NumberFormatter.formatPlainDecimal((position?.cost ?: "0").toDouble())} $wantedProfit"

        // Three colour cases: above zero, exactly 0.0 shown in white, and below zero.
        if(profit > 0)
        {
            difference!!.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else if(profit == 0.0)
        {
            difference!!.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
        } else
        {
            difference!!.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
        }
    }

    fun bindTrigger()
    {
        // A non-null buyTrigger marks a buy-side position, and bindOrderTime makes the same test.
        // Dashes become spaces and the first letter is capitalised, so "stop-loss" is shown as
        // "Stop loss".
        if(position?.buyTrigger != null)
        {
            var buyTrigger = (position?.buyTrigger ?: "").replace("-", " ")

            if (buyTrigger!!.isNotEmpty())
            {
                buyTrigger = buyTrigger.replaceFirstChar { it.titlecase() }
            }

            trigger!!.text = buyTrigger
        } else
        {
            var sellTrigger = (position?.sellTrigger ?: "").replace("-", " ")

            if (sellTrigger!!.isNotEmpty())
            {
                sellTrigger = sellTrigger.replaceFirstChar { it.titlecase() }
            }

            trigger!!.text = sellTrigger
        }
    }

    fun bindDca()
    {
        // Only the exact string "1" counts as on; null or any other value shows off.
        if(position?.dcaEnabled == "1")
        {
            dca!!.text = (context ?: requireContext()).getString(R.string.on)
        } else
        {
            dca!!.text = (context ?: requireContext()).getString(R.string.off)
        }
    }

    fun bindTsl()
    {
        if(position?.trailingStopLossEnabled == "1")
        {
            tsl!!.text = (context ?: requireContext()).getString(R.string.on)
        } else
        {
            tsl!!.text = (context ?: requireContext()).getString(R.string.off)
        }
    }

    fun bindOrderTime()
    {
        if(isAdded)
        {
            try {
                if(position?.buyTrigger != null)
                {
                    // Buy and sell times are epoch seconds, multiplied by 1000 to get Date
                    // milliseconds; a missing time becomes "0", the epoch start.
                    var d  : Date = Date((position?.buyTime ?: "0").toLong() * 1000);
                    // Date.toString() always writes English day and month names
                    val oldDateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US)
                    // Date.toString is parsed back into a Date so the same instant can be
                    // reformatted below.
                    val oldDate = oldDateFormat.parse(d.toString())!!

                    // Formats as day-month-year with a 24-hour clock in the device's default
                    // locale and time zone; the age field shows the same instant as a relative
                    // time.
                    val newDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                    val formatedDate = newDateFormat.format(oldDate)

                    age!!.text = RelativeTime.toRelative(d)
                    orderDate!!.text = formatedDate
                }
                else
                {
                    var d  : Date = Date(((position?.sellTime) ?: "0").toLong() * 1000);
                    val oldDateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US)
                    val oldDate = oldDateFormat.parse(d.toString())!!

                    val newDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                    val formatedDate = newDateFormat.format(oldDate)

                    age!!.text = RelativeTime.toRelative(d)
                    orderDate!!.text = formatedDate
                }
            } catch (e: Exception)
            {
                // Failures here are only logged to Crashlytics, and the age and date fields keep
                // their previous text.
                FirebaseCrashlytics.getInstance().log(e.toString())
            }
        }
    }

    fun hideDcaAndTsl()
    {
        if(HopperSession.accessor.hopper?.botType == HopperBotType.COPY_TRADING_HOPPER)
        {
            dcaAndTslView!!.visibility = View.GONE
            bottomLine!!.visibility = View.GONE
        } else
        {
            dcaAndTslView!!.visibility = View.GONE
            bottomLine!!.visibility = View.GONE
        }
    }

    fun observePosition() {
        // Seeds the shared view model with the held position; when it is null, the LiveData shows
        // whatever the view model already holds.
        if (position != null) {
            viewModel.setPosition(position!!)
        }
        val positionLiveData = viewModel.positionLiveData

        // Tied to the view lifecycle, so updates stop when the view is destroyed; each emission
        // replaces the field and rebinds every field.
        positionLiveData.observe(viewLifecycleOwner) { position ->
            this.position = position
            bindPosition()
        }
    }

    /**
     * Set by bindViews during onCreateView; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pair: TextView
    lateinit var percentage: TextView
    lateinit var amount: TextView
    lateinit var age: TextView
    lateinit var cost: TextView
    lateinit var rate: TextView
    lateinit var last: TextView
    lateinit var highestBid: TextView
    lateinit var lowestAsk: TextView
    lateinit var difference: TextView
    lateinit var trigger: TextView
    lateinit var orderDate: TextView
    lateinit var orderID: TextView
    lateinit var buyID: TextView
    lateinit var dca: TextView
    lateinit var tsl: TextView
    lateinit var dcaAndTslView: LinearLayout
    lateinit var bottomLine: CardView

    fun bindViews()
    {
        pair = rootView.findViewById(R.id.openDetailScreenPair)
        percentage = rootView.findViewById(R.id.openDetailScreenPercentageText)
        amount = rootView.findViewById(R.id.openDetailScreenAmountValueText)
        age = rootView.findViewById(R.id.openDetailScreenAgeValueText)
        cost = rootView.findViewById(R.id.openDetailScreenCostValueText)
        rate = rootView.findViewById(R.id.openDetailScreenRateValueText)
        last = rootView.findViewById(R.id.openDetailScreenLastValueText)
        highestBid = rootView.findViewById(R.id.openDetailScreenHighestBidValueText)
        lowestAsk = rootView.findViewById(R.id.openDetailScreenLowestAskValueText)
        difference = rootView.findViewById(R.id.openDetailScreenDifferenceValueText)
        trigger = rootView.findViewById(R.id.openDetailScreenTriggerValueText)
        orderDate = rootView.findViewById(R.id.openDetailScreenOrderDateValueText)
        orderID = rootView.findViewById(R.id.openDetailScreenOrderIDValueText)
        buyID = rootView.findViewById(R.id.openDetailScreenBuyIDValueText)
        dca = rootView.findViewById(R.id.openDetailScreenDCAValueText)
        tsl = rootView.findViewById(R.id.openDetailScreenTSLValueText)
        dcaAndTslView = rootView.findViewById(R.id.dcaAndTslLinearLayout)
        bottomLine = rootView.findViewById(R.id.openPositionBottomLine)

        // The starting position comes from the shared state holder and may be null, in which case
        // observePosition seeds nothing.
        position = HopperStateHolder.instance.position
    }
}
