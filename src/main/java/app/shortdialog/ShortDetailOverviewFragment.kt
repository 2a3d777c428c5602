/*
 * Shows one short position, read from HopperStateHolder's shortPosition, as a card with ticker
 * figures from TickerStore and computed return percentages. onCreateView inflates the layout and
 * then calls the view lookup, the listener setup and the data binding in that order, because the
 * latter two use the lateinit views the lookup fills. The card can switch between a collapsed and
 * an expanded state by hiding rows and resizing its height. The footer icons open confirmation
 * dialogs through AlertDialogManager. A confirmed action shows the loader and launches a coroutine
 * on the IO dispatcher that builds a task object from the current position and this fragment.
 */
package app.shortdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.format.NumberFormatter
import app.format.RelativeTime
import app.auth.LoaderManager
import app.model2.HopperStateHolder
import app.shortdetail.ShortDetailDialogFragment
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType

import com.mellavel.BaseApplication
import com.mellavel.R

import java.util.Date

import kotlin.math.abs
import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.HopperShortPosition

/**
 * The constructor argument defaults to null, so the fragment can still be built without arguments,
 * which Android needs when it recreates fragments.
 */
class ShortDetailOverviewFragment(fragment: ShortDetailDialogFragment? = null) : Fragment() {

    /**
     * Returns the fragment passed to the constructor, or else the parent fragment if it is a
     * ShortDetailDialogFragment, or else null.
     */
    var fragment: ShortDetailDialogFragment? = fragment
        get() = field ?: parentFragment as? ShortDetailDialogFragment

    /**
     * Assigned in onCreateView. Reading it or any lateinit view below before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootView : View
    lateinit var pairTextView : TextView
    lateinit var amountTextView: TextView
    lateinit var actualAmountTextView: TextView
    lateinit var resultAmountTextView: TextView
    lateinit var timeTextView: TextView

    // Layout
    lateinit var cardView: CardView
    /**
     * Every lateinit view here is assigned by bindViews from rootView.
     */
    lateinit var pairCardView: CardView
    lateinit var moreButton: ConstraintLayout
    lateinit var lessButton: ConstraintLayout
    lateinit var lastText: TextView
    lateinit var lastValue: TextView
    lateinit var highestBidText: TextView
    lateinit var highestBidValue: TextView
    lateinit var lowestAskText: TextView
    lateinit var lowestAskValue: TextView
    lateinit var differenceText: TextView
    lateinit var differenceValue: TextView
    lateinit var trigger: TextView
    lateinit var triggerValue: TextView
    lateinit var orderDate: TextView
    lateinit var orderDateValue: TextView
    lateinit var sellRateText: TextView
    lateinit var sellRateValue: TextView
    lateinit var startResultText: TextView
    lateinit var startResultValue: TextView
    lateinit var startRateText: TextView
    lateinit var startRateValue: TextView
    lateinit var sellIDText: TextView
    lateinit var sellIDValueText: TextView

    // Footer
    lateinit var holdImage: ImageView
    lateinit var closeImage: ImageView
    lateinit var removeImage: ImageView
    lateinit var holdText : TextView

    fun onMoreClick(view : View) { this.showExpandedLayout() }

    fun onLessClick(view : View) { this.showCollapsedLayout() }

    /**
     * A hold value of "1" marks the position as held, so the tap offers to unhold it. Any other
     * value, or a missing position, offers to hold it.
     */
    fun onHoldClick(view: View) {
        val data = HopperStateHolder.getInstance().shortPosition
        if (data?.hold == "1") {
            this.showUnholdDialog()
        } else {
            this.showHoldDialog()
        }
    }

    fun onCloseClick(view: View) {
        this.showCloseDialog()
    }

    fun onRemoveClick(view: View) {
        this.showRemoveDialog()
    }

    /**
     * Shows every detail row and swaps the More button for the Less button. It sets the card to
     * 380 dp, converted to pixels by screen density; at density 2.0 that is 760 px.
     */
    fun showExpandedLayout() {
        lastText.visibility = View.VISIBLE
        lastValue.visibility = View.VISIBLE
        highestBidText.visibility = View.VISIBLE
        highestBidValue.visibility = View.VISIBLE
        lowestAskText.visibility = View.VISIBLE
        lowestAskValue.visibility = View.VISIBLE
        differenceText.visibility = View.VISIBLE
        differenceValue.visibility = View.VISIBLE
        trigger.visibility = View.VISIBLE
        triggerValue.visibility = View.VISIBLE
        orderDate.visibility = View.VISIBLE
        orderDateValue.visibility = View.VISIBLE
        sellRateText.visibility = View.VISIBLE
        sellRateValue.visibility = View.VISIBLE
        startRateText.visibility = View.VISIBLE
        startRateValue.visibility = View.VISIBLE
        startResultText.visibility = View.VISIBLE
        startResultValue.visibility = View.VISIBLE
        sellIDValueText.visibility = View.VISIBLE
        sellIDText.visibility = View.VISIBLE
        moreButton.visibility = View.GONE
        lessButton.visibility = View.VISIBLE
        val scale = this.requireContext().resources.displayMetrics.density
        val dpAsPixels = (380 * scale).toInt()
        cardView.layoutParams.height = dpAsPixels
    }

    /**
     * Keeps the four market rows (last, bid, ask, difference) and hides the order rows. The card
     * shrinks to 200 dp, which is 400 px at density 2.0.
     */
    fun showCollapsedLayout() {
        lastText.visibility = View.VISIBLE
        lastValue.visibility = View.VISIBLE
        highestBidText.visibility = View.VISIBLE
        highestBidValue.visibility = View.VISIBLE
        lowestAskText.visibility = View.VISIBLE
        lowestAskValue.visibility = View.VISIBLE
        differenceText.visibility = View.VISIBLE
        differenceValue.visibility = View.VISIBLE
        trigger.visibility = View.GONE
        triggerValue.visibility = View.GONE
        orderDate.visibility = View.GONE
        orderDateValue.visibility = View.GONE
        sellRateText.visibility = View.GONE
        sellRateValue.visibility = View.GONE
        startRateText.visibility = View.GONE
        startRateValue.visibility = View.GONE
        startResultText.visibility = View.GONE
        startResultValue.visibility = View.GONE
        sellIDValueText.visibility = View.GONE
        sellIDText.visibility = View.GONE
        moreButton.visibility = View.VISIBLE
        lessButton.visibility = View.GONE
        val scale = this.requireContext().resources.displayMetrics.density
        val dpAsPixels = (200 * scale).toInt()
        cardView.layoutParams.height = dpAsPixels
    }

    /**
     * Must run after rootView is inflated. Each ID must exist in the layout, or the lateinit field
     * is set to null from a platform call and fails on first use.
     */
    fun bindViews() {
        pairCardView = rootView.findViewById(R.id.teldeMexOverviewPairCardView)
        cardView = rootView.findViewById(R.id.teldeMexDetailCardView)
        moreButton = rootView.findViewById(R.id.shortDetailMoreDetailsButton)
        lessButton = rootView.findViewById(R.id.shortDetailLessDetailsButton)
        lastText = rootView.findViewById(R.id.shortDetailLastText)
        pairTextView = rootView.findViewById(R.id.teldeMexDetailCurrencyPairText)
        amountTextView = rootView.findViewById(R.id.teldeMexDetailAmountText)
        actualAmountTextView = rootView.findViewById(R.id.teldeMexDetailActualPercentageText)
        resultAmountTextView = rootView.findViewById(R.id.teldeMexDetailResultPercentageTexx)
        timeTextView = rootView.findViewById(R.id.teldeMexDateAdded)
        lastValue = rootView.findViewById(R.id.shortDetailLastValue)
        highestBidText = rootView.findViewById(R.id.shortDetailHighestBidText)
        highestBidValue = rootView.findViewById(R.id.shortDetailHighestBidValue)
        lowestAskText = rootView.findViewById(R.id.shortDetailLowestText)
        lowestAskValue = rootView.findViewById(R.id.shortDetailLowestValue)
        differenceText = rootView.findViewById(R.id.shortDetailDifferenceText)
        differenceValue = rootView.findViewById(R.id.shortDetailDifferenceValue)
        trigger = rootView.findViewById(R.id.teldeMexTriggerText)
        triggerValue = rootView.findViewById(R.id.teldeMexTriggerValue)
        orderDate = rootView.findViewById(R.id.teldeMexOrderDateText)
        orderDateValue = rootView.findViewById(R.id.teldeMexOrderDateValue)
        sellRateText = rootView.findViewById(R.id.teldeMexSellRateText)
        sellRateValue = rootView.findViewById(R.id.teldeMexSellRateValue)
        startRateValue = rootView.findViewById(R.id.teldeMexStartRateValue)
        startRateText = rootView.findViewById(R.id.teldeMexStartRateText)
        startResultText = rootView.findViewById(R.id.teldeMexStartResult)
        startResultValue = rootView.findViewById(R.id.teldeMexStartResultValue)
        sellIDText = rootView.findViewById(R.id.teldeMexSellIDText)
        sellIDValueText = rootView.findViewById(R.id.teldeMexSellIDValue)
        holdImage = rootView.findViewById(R.id.teldeMexHoldImage)
        closeImage = rootView.findViewById(R.id.teldeMexCloseImage)
        removeImage = rootView.findViewById(R.id.teldeMexRemoveImage)
        holdText = rootView.findViewById(R.id.teldeMexHoldText)
    }

    fun bindPositionData() {
        val data = HopperStateHolder.getInstance().shortPosition

        // Date
        if (data?.buyTrigger != null) {
            // Times are stored as seconds in strings, so they are scaled to milliseconds for Date.
            // The buy time is used when a buy trigger exists and the sell time otherwise. A
            // missing time falls back to epoch zero.
            val timestamp = (data?.buyTime?:"0").toLong() * 1000
            val date = Date(timestamp)
            timeTextView.text = RelativeTime.format(date)
        } else {
            val timestamp = (data?.sellTime?:"0").toLong() * 1000
            val date = Date(timestamp)
            timeTextView.text = RelativeTime.format(date)
        }

        pairTextView.text = data?.pair
        // Parsing and printing again normalises the text, so "0.50" shows as "0.5".
        amountTextView.text = (data?.amount?:"0").toDouble().toString()

        val returns = calculateReturns(data)
        val actualReturn = returns.first
        val resultReturn = returns.second

        // A return of exactly zero counts as positive and is shown as "+0.0%" with the positive
        // colours.
        if (actualReturn >= 0.0) {
            actualAmountTextView.text = "+$actualReturn%"
            actualAmountTextView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
            actualAmountTextView.setBackgroundResource(R.drawable.positive_background_shape)
        } else {
            actualAmountTextView.text = "$actualReturn%"
            actualAmountTextView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
            actualAmountTextView.setBackgroundResource(R.drawable.negative_background_shape)
        }

        if (resultReturn >= 0.0) {
            resultAmountTextView.text = "+$resultReturn%"
            resultAmountTextView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
            resultAmountTextView.setBackgroundResource(R.drawable.positive_background_shape)
        } else {
            resultAmountTextView.text = "$resultReturn%"
            resultAmountTextView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
            resultAmountTextView.setBackgroundResource(R.drawable.negative_background_shape)
        }

        // Ticker fields are shown as stored. A pair absent from the ticker map leaves the text
        // null, which displays as empty.
        lastValue.text = TickerStore.getInstance().tickers?.get(data?.pair?:"")?.last
        highestBidValue.text = TickerStore.getInstance().tickers?.get(data?.pair?:"")?.highestBid
        lowestAskValue.text = TickerStore.getInstance().tickers?.get(data?.pair?:"")?.lowestAsk

        // Current value is last price times amount. Here a null pair falls back to the key
        // "BTCUSDT" rather than "". A missing ticker makes the value 0.0.
        val balance = (TickerStore.getInstance().tickers?.get(data?.pair?:"BTCUSDT")?.last?:"0.0")
            .toDouble() * (data?.amount?:"0.0").toDouble()
        // Cost basis is amount times buy rate. For example, amount 2, buy rate 100 and last 110
        // give 220 - 200 = 20 as the difference shown below.
        val balancePaid = (data?.amount?:"0.0").toDouble() * (data?.buyRate?:"0.0").toDouble()
        // Removes separators from the pair, then removes the position currency to leave the other
        // side. For example, "BTC-USDT" becomes "BTCUSDT", and with currency "BTC" it becomes
        // "USDT", the unit appended to the difference.
        val pair = (data?.pair?:"").replace("-","").replace("-","").replace("/","").replace("\\","")
        val cur = pair.replace(data?.currency?:"","")
        differenceValue.text = NumberFormatter.formatPlainDecimal(balance - balancePaid) + " " + cur

        startRateValue.text = (data?.startRate?:"0.0").toDouble().toString()
        sellRateValue.text = (data?.rate?:"0.0").toDouble().toString()

        val startVal = (data?.startRate?:"0.0").toDouble()
        // Percent change from the start rate to the current rate, using MarketUtils.
        startResultValue.text = MarketUtils.percentChange(startVal, (data?.rate?:"0.0").toDouble()).toString()

        // Uses the same buy-or-sell choice as the date above, so the trigger and the time shown
        // come from the same side.
        if (data?.buyTrigger != null) {
            this.triggerValue.text = data?.buyTrigger?:""
        } else {
            this.triggerValue.text = data?.sellTrigger?:""
        }

        this.sellIDValueText.text = data?.id?:""
        // The order date row always shows a dash.
        this.orderDateValue.text = "-"

        // The hold label is only set when a position exists. Otherwise it keeps whatever text the
        // layout gives it.
        if (data != null) {
            if (data?.hold == "1") {
                this.holdText.text = "Unhold"
            } else {
                this.holdText.text = "Hold"
            }
        }
    }

    /**
     * Each listener forwards the clicked view to its handler. The handlers ignore that view.
     */
    fun setClickListeners() {
        moreButton.setOnClickListener {view -> this.onMoreClick(view)}
        lessButton.setOnClickListener {view -> this.onLessClick(view)}
        holdImage.setOnClickListener {view -> this.onHoldClick(view)}
        closeImage.setOnClickListener {view -> this.onCloseClick(view)}
        removeImage.setOnClickListener {view -> this.onRemoveClick(view)}
    }

    /**
     * Asks before removing the position. The confirm button uses the R.string.close label. If
     * context is null, each requireContext fallback throws IllegalStateException.
     */
    fun showRemoveDialog() {
        val submitText =
            context?.getString(R.string.close)
                ?: requireContext().getString(R.string.close)
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this.activity,
            context?.getString(R.string.do_you_remove_short)
                ?: requireContext().getString(R.string.do_you_remove_short),
            submitText,
            context?.getString(R.string.cancel)
                ?: requireContext().getString(R.string.cancel)
        ) { dialogResult ->
            if (dialogResult == DialogResult.ACTION_TAPPED) {
                // The position is read again when the user confirms, so it reflects the state
                // holder at that moment and may be null.
                val position = HopperStateHolder.getInstance().shortPosition
                LoaderManager.getInstance().showLoader(context)
                // Each confirmation creates a fresh CoroutineScope that is not tied to the
                // fragment's lifecycle. The task object is constructed with the position and this
                // fragment.
                CoroutineScope(Dispatchers.IO).launch {
                    DeleteShortPositionCoroutine(position, this@ShortDetailOverviewFragment)
                }
            }
        }
    }

    /**
     * Same flow as removal, but it confirms closing the position and builds
     * CloseShortPositionTask.
     */
    fun showCloseDialog() {
        val submitText =
            context?.getString(R.string.close)
                ?: requireContext().getString(R.string.close)
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this.activity,
            context?.getString(R.string.do_you_close_short)
                ?: requireContext().getString(R.string.do_you_close_short),
            submitText,
            context?.getString(R.string.cancel)
                ?: requireContext().getString(R.string.cancel)
        ) { dialogResult ->
            if (dialogResult == DialogResult.ACTION_TAPPED) {
                val position = HopperStateHolder.getInstance().shortPosition
                LoaderManager.getInstance().showLoader(context)
                CoroutineScope(Dispatchers.IO).launch {
                    CloseShortPositionTask(position, this@ShortDetailOverviewFragment)
                }
            }
        }
    }

    /**
     * Offered when hold is "1". On confirm it builds ReleaseShortPositionCoroutine with the
     * current position.
     */
    fun showUnholdDialog() {
        val submitText =
            context?.getString(R.string.unhold)
                ?: requireContext().getString(R.string.unhold)
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this.activity,
            context?.getString(R.string.unhold_short_pos)
                ?: requireContext().getString(R.string.unhold_short_pos),
            submitText,
            context?.getString(R.string.cancel)
                ?: requireContext().getString(R.string.cancel)
        ) { dialogResult ->
            if (dialogResult == DialogResult.ACTION_TAPPED) {
                val position = HopperStateHolder.getInstance().shortPosition
                LoaderManager.getInstance().showLoader(context)
                CoroutineScope(Dispatchers.IO).launch {
                    ReleaseShortPositionCoroutine(position, this@ShortDetailOverviewFragment)
                }
            }
        }
    }

    /**
     * Offered when the position is not marked held. On confirm it builds HoldShortPositionTask.
     */
    fun showHoldDialog() {
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this.activity,
            context?.getString(R.string.do_you_hold_short)
                ?: requireContext().getString(R.string.do_you_hold_short),
            context?.getString(R.string.hold)
                ?: requireContext().getString(R.string.hold),
            context?.getString(R.string.cancel)
                ?: requireContext().getString(R.string.cancel)
        ) { dialogResult ->
            if (dialogResult == DialogResult.ACTION_TAPPED) {
                val position = HopperStateHolder.getInstance().shortPosition
                LoaderManager.getInstance().showLoader(context)
                CoroutineScope(Dispatchers.IO).launch {
                    HoldShortPositionTask(position, this@ShortDetailOverviewFragment)
                }
            }
        }
    }

    /**
     * The steps must run in this order: inflate, look up views, attach listeners, bind data. The
     * last three all depend on the views being assigned.
     */
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_short_dialog_detail_overview, container,false)
        this.bindViews()
        this.setClickListeners()
        this.bindPositionData()

        // Sets the card to the collapsed 200 dp height. showCollapsedLayout then applies the same
        // height again along with the row visibility.
        val scale = this.requireContext().resources.displayMetrics.density
        val dpAsPixels = (200 * scale).toInt()
        cardView.layoutParams.height = dpAsPixels
        showCollapsedLayout()

        return this.rootView
    }

    /**
     * Returns two percentages, each rounded to two decimals: a sign-flipped ratio of the rate to
     * the adjusted price, and the rate's distance from the current buy price. For example,
     * startRate 100, rate 110 and price 105 give resultable 95 and ratio 100 - 110/95*100 =
     * -15.79. The sign flip makes that 15.79, and the second value is 5/105*100, which rounds to
     * 4.76, so the result is (15.79, 4.76).
     */
    fun calculateReturns(data: HopperShortPosition?): Pair<Double, Double> {
        val startRate = (data?.startRate?:"0").toDouble()
        val rate = (data?.rate?:"0").toDouble()
        // Current price comes from TickerStore for the "buy" side of the position's pair.
        val price = TickerStore.getInstance().getPrice("buy", data?.pair?:"")

        // Returns
        val difference = rate - price
        // Difference plus price is just the rate, so this holds the rate itself until it is reused
        // below.
        var actualReturn = difference + price
        val resultableReturn = price - (rate - startRate)
        var backwardsActualReturn : Double

        // A zero denominator would divide by zero, so the first value is set to 0.0 in that case.
        if (resultableReturn == 0.0) {
            backwardsActualReturn = 0.0
        } else {
            backwardsActualReturn = 100.0 - ((actualReturn / resultableReturn) * 100.0)
        }

        // Negative results become positive and positive ones negative. Exactly zero is left
        // unchanged.
        if (backwardsActualReturn < 0.0) {
            backwardsActualReturn = abs(backwardsActualReturn)
        } else if (backwardsActualReturn > 0.0) {
            backwardsActualReturn = abs(backwardsActualReturn) * -1
        }

        // Reuses actualReturn for the second value: 5 / 105 * 100 = 4.7619. A price of 0 would
        // divide by zero, so the second value is then 0.0 as well.
        actualReturn = if (price == 0.0) 0.0 else ((difference / price) * 100.0)

        // Multiplying by 100, rounding to a long and dividing back keeps two decimals. For
        // example, 15.789 becomes 1579 and then 15.79. A NaN input would make roundToLong throw
        // IllegalArgumentException.
        val actualAmountRounded = ((backwardsActualReturn * 100.0).roundToLong() / 100.0)
        val resultAmountRounded = ((actualReturn * 100.0).roundToLong() / 100.0)

        return Pair(actualAmountRounded, resultAmountRounded)
    }
}
