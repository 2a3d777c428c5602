package app.shortposition.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen.ShortPositionDetailScreen
import app.format.NumberFormatter
import app.format.RelativeTime
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.model2.HopperStateHolder
import unnamed.HopperShortPosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

class ShortPositionOverviewFragment(private val host: ShortPositionDetailScreen? = null) : Fragment()  {
    /**
     * Uses the host passed to the constructor when there is one; otherwise casts the hosting
     * activity, and requireActivity throws if the fragment is not attached.
     */
    val parent: ShortPositionDetailScreen get() = host ?: requireActivity() as ShortPositionDetailScreen

    lateinit var rootView: View

    lateinit var currency: TextView
    lateinit var pair: TextView
    lateinit var age: TextView
    lateinit var amount: TextView
    lateinit var sellRate: TextView
    lateinit var cost: TextView
    lateinit var trigger: TextView
    lateinit var startRate: TextView
    lateinit var startResult: TextView
    lateinit var last: TextView
    lateinit var highestBid: TextView
    lateinit var lowestAsk: TextView
    lateinit var result: TextView
    lateinit var orderDate: TextView
    lateinit var actual: TextView

    /**
     * Stays null until bindViews copies the holder's current shortPosition, so every reader uses
     * safe calls.
     */
    var position: HopperShortPosition? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        // bindViews must run before bindPosition, or the first lateinit view access throws.
        rootView = inflater.inflate(R.layout.fragment_short_position_detail_overview, container, false)
        bindViews()
        bindPosition()
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Uses buyTime when buyTrigger is set and sellTime otherwise. Both are epoch seconds:
     * "1700000000" becomes 1700000000000 ms.
     */
    fun showDates() {
        try {
            if (position?.buyTrigger != null) {
                val getstime = position?.buyTime ?: "0"
                val timplong = getstime.toLong() * 1000
                val date = Date(timplong)
                // Date.toString yields the "EEE MMM dd HH:mm:ss zzz yyyy" shape in Locale.US, so
                // parsing it back gives a Date that is reformatted as dd-MM-yyyy HH:mm in the
                // default locale.
                val timeUTC = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US).parse(date.toString())
                val currentDateTime = SimpleDateFormat("dd-MM-yyyy HH:mm").format(timeUTC)
                age.text = RelativeTime.timeAgo(date)
                orderDate.text = (currentDateTime)
            } else {
                val getstime = position?.sellTime ?: "0"
                val timplong = getstime.toLong() * 1000
                val date = Date(timplong)
                val timeUTC = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US).parse(date.toString())
                val currentDateTime = SimpleDateFormat("dd-MM-yyyy HH:mm").format(timeUTC)
                age.text = RelativeTime.timeAgo(date)//age
                orderDate.text = (currentDateTime)
            }
        } catch (e: Exception) {
            // A non-numeric time string or a parse failure lands here, and age and orderDate keep
            // their previous text.
            Log.d("dateErrShort", "dateErrShort")
        }

    }

    fun colorResults() {
        val utils = MarketUtils
        // Percentage change between startRate and rate as computed by MarketUtils, with a missing
        // rate treated as 0.0.
        val Start = utils.percentChange((position?.startRate ?: "0.0").toDouble(), position?.rate?.toDouble() ?: 0.0)

        // A positive value gets an explicit "+", exactly zero shows "-" in white, and a negative
        // value relies on its own minus sign.
        if (Start > 0) {
            startResult.text = ("+"+Start+"%")
            startResult.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else if (Start == 0.0) {
            startResult.text = ("-")
            startResult.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
        } else {
            startResult.text = (Start.toString()+"%")
            startResult.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }

        // first is the sign-flipped start result and goes to the actual view; second is the change
        // against the current price and goes to the result view. Zero counts as positive and shows
        // "+0.0%".
        val results = calculateResults(position)
        if (results.first >= 0.0) {
            actual.text = ("+"+results.first+"%")
            actual.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else {
            actual.text = (results.first.toString()+"%")
            actual.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }
        if (results.second >= 0.0) {
            result.text = ("+"+results.second+"%")
            result.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else {
            result.text = (results.second.toString()+"%")
            result.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }


    }

    /**
     * Compares the position's sell rate with the pair's last, highest bid and lowest ask. A market
     * price above the rate is coloured positive, an equal one white and a lower one negative. For
     * example, rate 10 against last 12 is positive.
     */
    fun colorRates() {
        val value = (position?.rate ?: "").toDouble()
        // A pair with no ticker, or no ticker map at all, compares as 0.
        val priceLast = (TickerStore.instance.tickers?.get(position?.pair ?: "")?.last ?: "0").toDouble()
        val priceBid = (TickerStore.instance.tickers?.get(position?.pair ?: "")?.highestBid ?: "0").toDouble()
        val priceAsk = (TickerStore.instance.tickers?.get(position?.pair ?: "")?.lowestAsk ?: "0").toDouble()

        if (value < priceLast) {
            last.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else if (value == priceLast) {
            last.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
        } else {
            last.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }

        if (value < priceBid) {
            highestBid.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else if (value == priceBid) {
            highestBid.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
        } else {
            highestBid.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }

        if (value < priceAsk) {
            lowestAsk.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
        } else if (value == priceAsk) {
            lowestAsk.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
        } else {
            lowestAsk.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))

        }

    }

    fun bindPosition() {


        currency.text = (position?.currency ?: "")
        pair.text = (position?.pair ?: "")
        amount.text =  NumberFormatter.formatPlainDecimal((position?.amount ?: "").toDouble())
        sellRate.text =  NumberFormatter.formatPlainDecimal((position?.rate ?: "").toDouble())
        cost.text =  NumberFormatter.formatPlainDecimal((position?.value ?: "").toDouble())
        if (position?.buyTrigger != null) {
            // buyTrigger wins when both triggers exist. Dashes become spaces and the first letter
            // is upper-cased, so "stop-loss" becomes "Stop loss".
            trigger.text =  (position?.buyTrigger ?: "").replace("-", " ").capitalize()
        } else {
            trigger.text = (position?.sellTrigger ?: "").replace("-", " ").capitalize()
        }
        startRate.text =  NumberFormatter.formatPlainDecimal((position?.startRate ?: "").toDouble())
        // Placeholder only; colorResults, called below, overwrites it with a percentage.
        actual.text = (position?.buyTrigger ?: "-")
        // Ticker strings are shown unformatted, and a pair missing from the ticker map leaves the
        // view empty.
        last.text = TickerStore.instance.tickers?.get(position?.pair ?: "")?.last
        highestBid.text = TickerStore.instance.tickers?.get(position?.pair ?: "")?.highestBid
        lowestAsk.text = TickerStore.instance.tickers?.get(position?.pair ?: "")?.lowestAsk


        showDates()
        colorResults()
        colorRates()

    }

    fun bindViews() {
        // Takes a snapshot of the shared holder when the view is created; later changes in the
        // holder are not shown until the view is rebuilt.
        position = HopperStateHolder.instance.shortPosition
        currency = rootView.findViewById(R.id.shortDetailScreenTargetCurrency)
        pair = rootView.findViewById(R.id.shortDetailScreenPairValueText)
        age = rootView.findViewById(R.id.shortDetailScreenAgeValueText)
        amount = rootView.findViewById(R.id.shortDetailScreenAmountValueText)
        sellRate = rootView.findViewById(R.id.shortDetailScreenSellRateValueText)
        cost = rootView.findViewById(R.id.shortDetailScreenCostValueText)
        trigger = rootView.findViewById(R.id.shortDetailScreenTriggerText)
        startRate = rootView.findViewById(R.id.shortDetailScreenStartRateValueText)
        startResult = rootView.findViewById(R.id.shortDetailScreenStartResultValueText)
        last = rootView.findViewById(R.id.shortDetailScreenLastValueText)
        highestBid = rootView.findViewById(R.id.shortDetailScreenHighestBidValueText)
        lowestAsk = rootView.findViewById(R.id.shortDetailScreenLowestAskValueText)
        result = rootView.findViewById(R.id.shortDetailScreenResultValueText)
        orderDate = rootView.findViewById(R.id.shortDetailScreenOrderDateValueText)
        actual = rootView.findViewById(R.id.shortDetailScreenActualValueText)

    }

    // Returns the actual and result percentages against the current buy price, rounded to two decimals
    fun calculateResults(position: HopperShortPosition?): Pair<Double, Double> {
        // position may be null, so this is nullable and every field falls back to "0".
        with(position) {


            // Example: startRate 100, rate 110 and buy price 105 give startAct 5 and startReal 95.
            val startRate = (this?.startRate ?: "0").toDouble()
            val rate = (this?.rate ?: "0").toDouble()
            val currentPrice = TickerStore.instance.getPrice("buy", this?.pair ?: "")
            val startAct = (rate - currentPrice)
            val startReal = currentPrice - (rate - startRate)
            // Guards the division: when the current price equals rate minus startRate, the start
            // result is 0.0.
            val startResult = if (startReal == 0.0) {
                0.0
            } else {
                (100 - ((startAct + currentPrice) / startReal * 100))
            }
            // The sign is flipped for a short position
            val startResult2 = if (startResult < 0) {
                (abs(startResult))
            } else {
                // A positive value becomes negative and zero stays zero, so -15.789 becomes
                // 15.789.
                if (startResult > 0) {
                    (abs(startResult) * -1)
                } else {
                    startResult
                }
            }
            // Change from the sell rate to the current buy price as a percentage of that price: 5
            // / 105 * 100 = 4.7619.
            val actualResult = (startAct / currentPrice * 100)

            // Multiplying by 100, rounding to a long and dividing by 100.0 keeps two decimals, so
            // the example returns Pair(15.79, 4.76).
            return Pair(((startResult2 * 100).roundToLong() / 100.0), ((actualResult * 100).roundToLong() / 100.0))
        }

    }
}
