/*
 * Shows one open trading position in a collapsible card and turns its action buttons into
 * confirmed background requests. `onCreateView` inflates the layout, looks up every view, wires
 * the listeners, fills the views from the position held by `HopperStateHolder` and live prices
 * from `TickerStore`, then starts collapsed. Each action button opens a warning dialog through
 * `AlertDialogManager`, and its confirm callback shows the loader and launches a coroutine on
 * `Dispatchers.IO` with the same shared position. The more/less buttons switch which detail rows
 * show and resize the card.
 */
package app.openposition

import android.graphics.Color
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
import alert.AlertDialogManager
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.auth.LoaderManager
import app.format.NumberFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import app.ui.opendialog.OpenDialogDetailFragment
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PositionOverviewFragment(fragment: OpenDialogDetailFragment? = null) : Fragment()  {
    /**
     * Returns the fragment passed to the constructor, or, when that is null, the parent fragment
     * if it is an `OpenDialogDetailFragment`; otherwise null. The fallback matters because Android
     * recreates fragments through the no-argument constructor, which leaves the backing field
     * null.
     */
    var dialogFragment: OpenDialogDetailFragment? = fragment
        get() = field ?: parentFragment as? OpenDialogDetailFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // `rootView` must be assigned first, because `findViews` and `bindPosition` read views
        // from it.
        rootView = inflater.inflate(R.layout.fragment_open_dialog_detail_overview, container, false)
        // Every `lateinit` view must be looked up before the listeners and binding below touch it.
        // Otherwise `UninitializedPropertyAccessException` is thrown.
        findViews()

        setClickListeners()

        bindPosition()

        // Density converts dp to pixels: 200 dp on a density-2.0 screen gives a 400 px card
        // height.
        val scale = requireContext().resources.displayMetrics.density
        cardView.layoutParams.height = (200 * scale).toInt()

        // Starting collapsed hides the order and status rows, shows the more button and sets the
        // same 200 dp height again.
        collapseDetails()

        return rootView
    }

    private fun onMoreClick(view: View) {
        expandDetails()
    }

    private fun onLessClick(view: View) {
        collapseDetails()
    }

    /**
     * Reads the shared position at click time. The string "1" in `hold` means held, so the dialog
     * offers to unhold; any other value, including null, offers to hold. Nothing happens when
     * there is no position.
     */
    private fun onHoldClick(view: View) {
        val disPos = HopperStateHolder.getInstance().position
        if (disPos != null) {
            if (disPos.hold == "1") {
                AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.unhold_open_pos), getString(R.string.unhold), getString(
                    R.string.close), { unholdPosition() })
            } else {
                AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_hold_open), getString(R.string.hold), getString(
                    R.string.cancel), { holdPosition() })

            }
        }
    }

    private fun onSplitClick(view: View) {
        // Passes `splitPosition` to `AlertDialogManager` as the callback for the split button. The
        // held-position check runs only inside that callback, after the user confirms.
        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_split_open), getString(R.string.split), getString(
            R.string.cancel), { splitPosition() })
    }

    private fun onRemoveClick(view: View) {
        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_remove_open), getString(R.string.remove), getString(
            R.string.cancel), { removePosition() })
    }

    private fun onDcaClick(view: View) {
        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_dca_open), getString(R.string.dca), getString(
            R.string.cancel), { dcaPosition() })
    }

    private fun onSellClick(view: View) {
        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_sell_open), context?.getString(R.string.sell), context?.getString(
            R.string.cancel), { sellPosition() })
    }

    private fun onShortClick(view: View) {
        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_short_open), requireContext().getString(R.string._short), context?.getString(
            R.string.cancel), { shortPosition() })
    }

    private fun onReserveClick(view: View) {
        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, getString(R.string.do_you_reserve_open), requireContext().getString(R.string.reserve), getString(
            R.string.cancel), { reservePosition() })
    }


    /**
     * Every listener delegates to an `on...Click` method, and each of those except more/less only
     * opens a confirmation dialog. The real work runs in the matching `...Position` method passed
     * as the callback.
     */
    fun setClickListeners() {
        moreButton.setOnClickListener { onMoreClick(it) }
        lessButton.setOnClickListener { onLessClick(it) }
        holdImage.setOnClickListener { onHoldClick(it) }
        splitImage.setOnClickListener { onSplitClick(it) }
        removeImage.setOnClickListener { onRemoveClick(it) }
        dcaImage.setOnClickListener { onDcaClick(it) }
        sellButton.setOnClickListener { onSellClick(it) }
        shortButton.setOnClickListener { onShortClick(it) }
        reservedButton.setOnClickListener { onReserveClick(it) }
    }

    fun bindPosition() {
        val disPos = HopperStateHolder.getInstance().position

        // With a buy trigger the relative time uses `buyTime`, otherwise `sellTime`. Both are
        // epoch seconds multiplied by 1000 for `Date`, so "90" becomes 90000 ms. A null time falls
        // back to "0", the epoch start.
        if (disPos?.buyTrigger != null) {
            val timestamp = disPos.buyTime ?: "0"
            val buyDate = Date(timestamp.toLong() * 1000)
            timeTextView.text = RelativeTime.formatTimeAgoLong(buyDate)
        } else {
            val timestamp = disPos?.sellTime ?: "0"
            val buyDate = Date(timestamp.toLong() * 1000)
            timeTextView.text = RelativeTime.formatTimeAgoLong(buyDate)
        }

        pairTextView.text = disPos?.pair
        // Parsing and printing normalises the amount: "1.50" becomes 1.5 and shows as "1.5"; a
        // missing amount shows "0.0".
        amountTextView.text = (disPos?.amount ?: "0").toDouble().toString()

        val pair = disPos?.pair ?: ""
        // Strips the separators and the position's own currency from the pair, leaving the other
        // symbol as the cost unit. For example, "AAA-BBB" with currency "AAA" gives "BBB".
        val currency = pair.replace("-", "").replace("/", "").replace(disPos?.currency ?: "","")
        costAmountTextView.text = NumberFormatter.formatPlainDecimal((disPos?.cost ?: "0").toDouble()) + " " + currency
        rateAmountTextView.text = NumberFormatter.formatPlainDecimal((disPos?.rate ?: "0").toDouble())

        // Each ticker row looks up the pair in the ticker map. A missing map or pair sets null
        // text, which a `TextView` shows as empty.
        lastValue.text = (TickerStore.getInstance().tickers?.get(disPos?.pair ?: ""))?.last
        highestBidValue.text = (TickerStore.getInstance().tickers?.get(disPos?.pair ?: ""))?.highestBid
        lowestAskValue.text = (TickerStore.getInstance().tickers?.get(disPos?.pair ?: ""))?.lowestAsk

        // Difference is current value minus cost: the buy-side price from `TickerStore` times the
        // amount, minus the cost. With price 2.0, amount 3 and cost 5.0 the result is 6.0 - 5.0 =
        // 1.0.
        val diff = (TickerStore.getInstance().getPrice("buy", disPos?.pair ?: "") * (disPos?.amount ?: "0.0").toDouble()) - ((disPos?.cost ?: "0.0").toDouble())
        val diffCurrency = (disPos?.pair ?: "").replace("-", "").replace("-", "").replace("/", "").replace("\\","").replace(disPos?.currency ?: "", "")
        differenceValue.text = NumberFormatter.formatPlainDecimal(diff) + " " + diffCurrency

        // Shows whichever trigger applies, choosing the buy trigger when it is non-null, the same
        // rule used for the relative time above.
        if(disPos?.buyTrigger != null){
            triggerValue.text = disPos.buyTrigger
        } else {
            triggerValue.text = disPos?.sellTrigger
        }

        // The dash set first is replaced in both branches below. Here the choice depends on
        // whether `buyTime` is non-empty, not on the buy trigger. When it is empty, `sellTime`
        // must hold numeric seconds or fall back to "0".
        orderDateValue.text = "-"
            if((disPos?.buyTime ?: "") != ""){

                val timestamp = disPos?.buyTime ?: "0"
                val buyDate = Date(timestamp.toLong() * 1000)
                val date = Date.from(buyDate.toInstant().atZone(ZoneId.of("UTC")).toInstant());
                orderDateValue.text = RelativeTime.formatTimeAgo(date)

            } else {
                val timestamp = disPos?.sellTime ?: "0"
                val sellDate = Date(timestamp.toLong() * 1000)
                val date = Date.from(sellDate.toInstant().atZone(ZoneId.of("UTC")).toInstant());
                orderDateValue.text = RelativeTime.formatTimeAgo(date)
            }

        orderIDValue.text = disPos?.id
        buyIDValue.text = disPos?.buyId

        // `hold`, `tslEnabled` and `dcaEnabled` count as set only when they equal the string "1".
        // Null or any other value shows open/off.
        if (disPos?.hold == "1") {
            // Uses the attached context when there is one. `requireContext` is the fallback and
            // throws if the fragment is detached.
            positionValueText.text = context?.getString(R.string.hold) ?: requireContext().getString(R.string.hold)
        } else {
            positionValueText.text = context?.getString(R.string.open) ?: requireContext().getString(R.string.open)
        }

        if (disPos?.tslEnabled == "1") {
            tslValueText.text = context?.getString(R.string.on) ?: requireContext().getString(R.string.on)
        } else {
            tslValueText.text = context?.getString(R.string.off) ?: requireContext().getString(R.string.off)
        }

        if (disPos?.dcaEnabled == "1") {
            dcaValueText.text = context?.getString(R.string.on) ?: requireContext().getString(R.string.on)
        } else {
            dcaValueText.text = context?.getString(R.string.off) ?: requireContext().getString(R.string.off)
        }

        // Compares the position's rate with the sell-side ticker price through
        // `MarketUtils.percentChange`. A change of exactly zero counts as positive and gets the
        // positive colour.
        if (MarketUtils.percentChange((disPos?.rate ?: "0").toDouble(), TickerStore.getInstance().getPrice("sell", disPos?.pair ?: "")) >= 0) {
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
        } else {
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
        }

        // The hold button label shows the opposite of the current state, matching the dialog
        // `onHoldClick` opens. It is left untouched when there is no position.
        if (disPos != null) {
            if(disPos.hold == "1"){
                holdText.text = context?.getString(R.string.unhold) ?: requireContext().getString(R.string.unhold)
            } else {
                holdText.text = context?.getString(R.string.hold) ?: requireContext().getString(R.string.hold)
            }
        }

        // A non-null sell trigger disables the sell button and greys its background, text and
        // icon. Otherwise the button is enabled with a teal background and white text and icon.
        // Both branches set every property, so rebinding always reflects the current position.
        if(disPos?.sellTrigger != null){
            sellButton.isEnabled = false
            sellButton.setBackgroundResource(R.drawable.light_gray_rectangle_background_rounded)
            sellText.setTextColor(Color.parseColor("#303054"))
            rootView.findViewById<ImageView>(R.id.imageView14).setColorFilter(Color.rgb(48,48,84))
        } else {
            sellButton.isEnabled = true
            sellButton.setBackgroundResource(R.drawable.teal_rectangle_background)
            sellText.setTextColor(Color.parseColor("#FFFFFF"))
            rootView.findViewById<ImageView>(R.id.imageView14).setColorFilter(Color.rgb(255,255,255))
        }


    }

    /**
     * Assigns every `lateinit` view field from `rootView` by id. It must run after inflation and
     * before any other method reads these fields.
     */
    fun findViews() {
        pairCardView = rootView.findViewById(R.id.pairCardView)
        cardView = rootView.findViewById(R.id.cardView17)

        moreButton = rootView.findViewById(R.id.openDetailMoreDetailsButton)
        lessButton = rootView.findViewById(R.id.openDetailLessDetailsButton)

        lastText = rootView.findViewById(R.id.openDetailLastText)
        pairTextView = rootView.findViewById(R.id.openDialogDetailCurrencyPairText)
        amountTextView = rootView.findViewById(R.id.openDialogDetailAmountText)
        costAmountTextView = rootView.findViewById(R.id.openDialogDetailCostAmountText)
        rateAmountTextView = rootView.findViewById(R.id.openDialogDetailRateText)
        timeTextView = rootView.findViewById(R.id.openDialogDateAdded)

        lastValue = rootView.findViewById(R.id.openDetailLastValue)
        highestBidText = rootView.findViewById(R.id.openDetailHighestBidText)
        highestBidValue = rootView.findViewById(R.id.openDetailHighestBidValue)
        lowestAskText = rootView.findViewById(R.id.openDetailLowestText)
        lowestAskValue = rootView.findViewById(R.id.openDetailLowestValue)
        differenceText = rootView.findViewById(R.id.openDetailDifferenceText)
        differenceValue = rootView.findViewById(R.id.openDetailDifferenceValue)

        trigger = rootView.findViewById(R.id.openDialogTriggerText)
        triggerValue = rootView.findViewById(R.id.openDialogTriggerValue)
        orderDate = rootView.findViewById(R.id.openDialogOrderDateText)
        orderDateValue = rootView.findViewById(R.id.openDialogOrderDateValue)
        orderID = rootView.findViewById(R.id.openDialogOrderIDText)
        orderIDValue = rootView.findViewById(R.id.openDialogOrderIDValue)
        buyID = rootView.findViewById(R.id.openDialogBuyIDText)
        buyIDValue = rootView.findViewById(R.id.openDialogBuyIDValue)

        sellText = rootView.findViewById(R.id.openOverviewSellText)

        positionTitleText = rootView.findViewById(R.id.openDialogPositionTitle)
        positionValueText = rootView.findViewById(R.id.openDialogPositionValue)
        dcaTitleText = rootView.findViewById(R.id.openDialogDCATitleText)
        dcaValueText = rootView.findViewById(R.id.openDialogDCAValueText)
        tslTitleText = rootView.findViewById(R.id.openDialogTSLTitle)
        tslValueText = rootView.findViewById(R.id.openDialogTSLValue)

        line = rootView.findViewById(R.id.view9)

        holdImage = rootView.findViewById(R.id.openDialogHoldImage)
        splitImage = rootView.findViewById(R.id.openDialogSplitImage)
        removeImage = rootView.findViewById(R.id.openDialogRemoveImage)
        dcaImage = rootView.findViewById(R.id.openDialogDCAImage)
        sellButton = rootView.findViewById(R.id.openOverviewSellButton)
        shortButton = rootView.findViewById(R.id.openOverviewShortButton)
        reservedButton = rootView.findViewById(R.id.openOverviewReservedButton)

        holdText = rootView.findViewById(R.id.openDialogHoldText)
    }

    /**
     * Collapsed state: the ticker rows stay visible, while trigger, order date, order and buy IDs,
     * the status rows and the divider are hidden. Only the more button shows. `GONE` removes the
     * hidden rows from layout so the shorter card fits.
     */
    fun collapseDetails() {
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
        orderID.visibility = View.GONE
        orderIDValue.visibility = View.GONE
        buyID.visibility = View.GONE
        buyIDValue.visibility = View.GONE

        positionTitleText.visibility = View.GONE
        positionValueText.visibility = View.GONE
        dcaTitleText.visibility = View.GONE
        dcaValueText.visibility = View.GONE
        tslTitleText.visibility = View.GONE
        tslValueText.visibility = View.GONE

        line.visibility = View.GONE

        moreButton.visibility = View.VISIBLE
        lessButton.visibility = View.GONE

        val scale = requireContext().resources.displayMetrics.density

        // 200 dp in pixels; on a density-3.0 screen this is 600 px.
        cardView.layoutParams.height = (200 * scale).toInt()
    }

    /**
     * Reverses `collapseDetails` view for view, so each row, the divider and the more/less pair
     * toggle together.
     */
    fun expandDetails() {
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
        orderID.visibility = View.VISIBLE
        orderIDValue.visibility = View.VISIBLE
        buyID.visibility = View.VISIBLE
        buyIDValue.visibility = View.VISIBLE

        positionTitleText.visibility = View.VISIBLE
        positionValueText.visibility = View.VISIBLE
        dcaTitleText.visibility = View.VISIBLE
        dcaValueText.visibility = View.VISIBLE
        tslTitleText.visibility = View.VISIBLE
        tslValueText.visibility = View.VISIBLE

        line.visibility = View.VISIBLE

        moreButton.visibility = View.GONE
        lessButton.visibility = View.VISIBLE

        val scale = requireContext().resources.displayMetrics.density

        // The expanded card is 460 dp; at density 2.0 this is 920 px.
        cardView.layoutParams.height = (460 * scale).toInt()
    }

    /**
     * Shows the loader on the calling (main) thread, then launches the request on a new
     * `Dispatchers.IO` scope. That scope is created per call and is not tied to the fragment's
     * lifecycle. The position is read before launch, so the coroutine works on that snapshot even
     * if the shared holder changes.
     */
    fun unholdPosition() {
        val disPos = HopperStateHolder.getInstance().position
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            app.openposition.holdOnePositionCoroutine(disPos, this@PositionOverviewFragment)
        }
    }

    fun holdPosition() {
        val disPos = HopperStateHolder.getInstance().position
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            app.openposition.dcaOnePositionCoroutine(disPos, this@PositionOverviewFragment)
        }

    }

    /**
     * Same loader-then-IO pattern, but only the position snapshot is passed; this fragment is not
     * handed to the coroutine.
     */
    fun removePosition() {
        val disPos = HopperStateHolder.getInstance().position
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            shortOnePositionCoroutine(disPos)
        }
    }

    /**
     * A held position (`hold` equal to "1") gets an error dialog with no loader and no request.
     * Any other state, including no position, shows the loader and starts `SplitPositionAction` on
     * an IO coroutine with this fragment.
     */
    fun splitPosition() {
        val disPos = HopperStateHolder.getInstance().position

        if((disPos?.hold ?: "") == "1"){
            AlertDialogManager.getInstance().show(DialogType.ERROR, activity, "Locked positions can't be splitted", "Ok", "Ok", {})
        } else {
            LoaderManager.getInstance().showLoader(context)
            CoroutineScope(Dispatchers.IO).launch {
                SplitPositionAction(disPos, this@PositionOverviewFragment)
            }
        }
    }

    /**
     * Same pattern as the other actions: loader first, then an IO coroutine given the position
     * snapshot and this fragment.
     */
    fun dcaPosition() {
        val disPos = HopperStateHolder.getInstance().position
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            app.openposition.releasePositionCoroutine(disPos, this@PositionOverviewFragment)
        }
    }

    /**
     * Loader, then an IO coroutine with the snapshot and this fragment. The sell button reaching
     * here is disabled by `bindPosition` while a sell trigger exists.
     */
    fun sellPosition() {
        val disPos = HopperStateHolder.getInstance().position
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            app.openposition.removePositionCoroutine(disPos, this@PositionOverviewFragment)
        }
    }

    /**
     * Loader, then an IO coroutine given only the position snapshot.
     */
    fun shortPosition() {
        val disPos = HopperStateHolder.getInstance().position

        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            moveOnePositionCoroutine(disPos)
        }
    }

    /**
     * Loader, then an IO coroutine given only the position snapshot, following the same order as
     * the other action methods.
     */
    fun reservePosition() {
        val disPos = HopperStateHolder.getInstance().position
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            sellOnePositionCoroutine(disPos)
        }
    }

    /**
     * Inflated in `onCreateView`. Every view field below is found inside it, and reading any of
     * them before `findViews` runs throws.
     */
    lateinit var rootView: View
    lateinit var pairTextView: TextView
    lateinit var amountTextView: TextView
    lateinit var costAmountTextView: TextView
    lateinit var rateAmountTextView: TextView
    lateinit var timeTextView: TextView

    lateinit var startRateText: TextView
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
    lateinit var orderID: TextView
    lateinit var orderIDValue: TextView
    lateinit var buyID: TextView
    lateinit var buyIDValue: TextView

    lateinit var positionTitleText: TextView
    lateinit var positionValueText: TextView
    lateinit var dcaTitleText: TextView
    lateinit var dcaValueText: TextView
    lateinit var tslTitleText: TextView
    lateinit var tslValueText: TextView

    lateinit var line: View

    lateinit var holdImage: ImageView
    lateinit var splitImage: ImageView
    lateinit var removeImage: ImageView
    lateinit var dcaImage: ImageView
    /**
     * Layouts used as buttons: they carry the click listeners, and `bindPosition` switches the
     * sell button's enabled state and background.
     */
    lateinit var sellButton: ConstraintLayout
    lateinit var shortButton: ConstraintLayout
    lateinit var reservedButton: ConstraintLayout

    /**
     * Exactly one of these is visible at a time: collapse shows more, expand shows less.
     */
    lateinit var moreButton: ConstraintLayout
    lateinit var lessButton: ConstraintLayout

    lateinit var pairCardView: CardView
    /**
     * Card whose height `collapseDetails` and `expandDetails` switch between 200 dp and 460 dp.
     * `pairCardView` above is the one coloured by profit or loss.
     */
    lateinit var cardView: CardView

    /**
     * `holdText` labels the hold action with the opposite of the current state. `sellText` is
     * recoloured with the sell button's enabled state.
     */
    lateinit var holdText: TextView
    lateinit var sellText: TextView

}
