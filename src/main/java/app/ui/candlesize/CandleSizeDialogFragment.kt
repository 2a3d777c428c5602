/*
 * Shows a bottom sheet where the user picks a chart candle size from one of three tabs: minutes,
 * hours or days. onCreateView inflates the layout, binds the views, fills the minutes tab and
 * wires the tab and close buttons, and the dialog expands itself once it is shown. Each tab setup
 * clears the shared candleSizes list and refills it, restyles the three tabs, sets a fresh adapter
 * and swaps in a single touch listener. Tapping a row stores that CandleSize in MarketUtils, asks
 * the host screen to reload its trading web view and then dismisses the sheet.
 */
package app.ui.candlesize

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.MarketUtils
import app.trademodels.CandleSize
import app.selection.CandleSizeAdapter
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook.TradeTabChartAndOrderbookScreen
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import recyclertouch.RecyclerTouchListener

/**
 * The host is optional; when it is null, parentActivity falls back to the activity the fragment is
 * attached to.
 */
class CandleSizeDialogFragment(private val host: TradeTabChartAndOrderbookScreen? = null): BottomSheetDialogFragment() {
    /**
     * Uses host when it is given and otherwise casts the activity. The cast throws
     * ClassCastException under any other activity, and requireActivity throws when the fragment is
     * detached.
     */
    val parentActivity: TradeTabChartAndOrderbookScreen get() = host ?: requireActivity() as TradeTabChartAndOrderbookScreen
    lateinit var rootView: View
    lateinit var candleSizeListView: RecyclerView
    lateinit var closeButton: ImageView
    lateinit var minutes: TextView
    lateinit var hours: TextView
    lateinit var days: TextView
    lateinit var minuteLine: View
    lateinit var hourLine: View
    lateinit var dayLine: View
    lateinit var regularFont: Typeface
    lateinit var boldFont: Typeface

    var selectionMade = false
    var selectedIndex = -1
    /**
     * This list is shared with every adapter built here and is read by the click handlers at tap
     * time, so a row index resolves against the tab currently shown. Each entry pairs a label with
     * a duration in seconds, for example "4 hour" with 14400 = 4 × 3600.
     */
    var candleSizes:MutableList<CandleSize> = mutableListOf()
    /**
     * Holds the one touch listener that is currently attached, so the next tab switch can remove
     * it.
     */
    private var itemTouchListener: RecyclerView.OnItemTouchListener? = null

    /**
     * Without the removal, every tab switch would add another listener, and a single tap would run
     * the selection handler once per listener.
     */
    private fun replaceItemTouchListener(listener: RecyclerView.OnItemTouchListener) {
        itemTouchListener?.let { candleSizeListView.removeOnItemTouchListener(it) }
        itemTouchListener = listener
        candleSizeListView.addOnItemTouchListener(listener)
    }

    /**
     * Reads the default display's height in pixels. The context must be an Activity, or the cast
     * throws.
     */
    private fun getScreenHeightPixels(): Int {
        val size = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(size)
        return size.heightPixels
    }

    // Expands the bottom sheet to almost the full screen height.
    private fun applyBottomSheetHeight(dialog: BottomSheetDialog) {
        // The `!!` throws if the dialog has no view with this id. The method runs from the show
        // listener, when the sheet container exists.
        val bottomSheet = dialog.findViewById<FrameLayout>(com.lokalise.sdk.R.id.design_bottom_sheet)!!
        val behavior = BottomSheetBehavior.from(bottomSheet)
        val bottomSheetLayoutParams = bottomSheet.layoutParams
        val height = getScreenHeightPixels()
        if ( bottomSheetLayoutParams!= null) {
            // Leaves a 50-pixel gap at the top; for example, a 2000-pixel screen gives a
            // 1950-pixel sheet.
            bottomSheetLayoutParams.height = (height - 50)
        }
        bottomSheet.layoutParams = bottomSheetLayoutParams
        // Forcing the expanded state opens the sheet at its full set height rather than at a
        // partial peek height.
        behavior.state = (BottomSheetBehavior.STATE_EXPANDED)
    }
    /**
     * The day tab offers a single option, 86400 seconds (24 × 3600).
     */
    fun setupDayOptions() {
        loadFonts()
        minutes.typeface =regularFont
        hours.typeface = regularFont
        days.typeface = boldFont

        candleSizes.clear()
        // `context ?: requireContext()` ends up as requireContext whenever context is null, which
        // throws when the fragment is detached.
        candleSizes.add(CandleSize("1 ${(context?:requireContext()).getString(R.string.day)}","86400"))
        minutes.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.positions_open_gray_title_color
            )
        )
        hours.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.positions_open_gray_title_color
            )
        )
        days.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        // The selected tab's underline gets the accent colour and the other two get the dark one,
        // matching the text colours set just above.
        minuteLine.setBackgroundColor(Color.parseColor("#1F1E51"))
        hourLine.setBackgroundColor(Color.parseColor("#1F1E51"))
        dayLine.setBackgroundColor(Color.parseColor("#00B2C8"))

        // A new layout manager and adapter are set on every switch instead of updating the old
        // adapter, so the list always redraws from the refilled candleSizes.
        candleSizeListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val adapter = CandleSizeAdapter(this,candleSizes)
        candleSizeListView.adapter = adapter
        adapter.notifyDataSetChanged()
        replaceItemTouchListener(
            RecyclerTouchListener(
                activity,
                candleSizeListView,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // The option is stored before the host reloads its web view, and the sheet
                        // is dismissed only after both steps.
                        MarketUtils.instance.setTimeframeOption(candleSizes[position])
                        parentActivity.loadTradingWebView()
                        dismiss()
                    }
                    override fun onItemLongPress(view: View?, position: Int) {}
                })
        )
    }

    /**
     * Both fonts are resolved again on every tab setup, and each `!!` throws if a font cannot be
     * loaded.
     */
    fun loadFonts() {
        regularFont = ResourcesCompat.getFont(requireActivity(), R.font.sourcesans_pro_regular)!!
        boldFont = ResourcesCompat.getFont(requireActivity(), R.font.sourcesans_pro_semibold)!!
    }

    /**
     * The hour tab offers 1, 2 and 4 hours, stored as 3600, 7200 and 14400 seconds.
     */
    fun setupHourOptions() {
        loadFonts()
        minutes.typeface =regularFont
        hours.typeface = boldFont
        days.typeface = regularFont

        candleSizes.clear()
        candleSizes.add(CandleSize("1 ${(context?:requireContext()).getString(R.string.hour)}","3600"))
        candleSizes.add(CandleSize("2 ${(context?:requireContext()).getString(R.string.hour)}","7200"))
        candleSizes.add(CandleSize("4 ${(context?:requireContext()).getString(R.string.hour)}","14400"))
        minutes.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.positions_open_gray_title_color
            )
        )
        hours.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        days.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.positions_open_gray_title_color
            )
        )
        minuteLine.setBackgroundColor(Color.parseColor("#1F1E51"))
        hourLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        dayLine.setBackgroundColor(Color.parseColor("#1F1E51"))

        candleSizeListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val adapter = CandleSizeAdapter(this,candleSizes)
        candleSizeListView.adapter = adapter
        adapter.notifyDataSetChanged()
        replaceItemTouchListener(
            RecyclerTouchListener(
                activity,
                candleSizeListView,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        MarketUtils.instance.setTimeframeOption(candleSizes[position])
                        parentActivity.loadTradingWebView()
                        dismiss()
                    }
                    override fun onItemLongPress(view: View?, position: Int) {}
                })
        )
    }

    /**
     * This is called once from onCreateView. It fills and binds the four minute entries, but
     * setupMinuteOptionsTracked then clears the list and rebuilds it with styling and the touch
     * listener, so the list built here is replaced at once. It also wires the three tab labels to
     * their setups.
     */
    fun setupDefaultMinutesAndClicks() {
        candleSizes.clear()
        candleSizes.add(CandleSize("1 ${(context?:requireContext()).getString(R.string.minute)}","60"))
        candleSizes.add(CandleSize("5 ${(context?:requireContext()).getString(R.string.minute)}","300"))
        candleSizes.add(CandleSize("15 ${(context?:requireContext()).getString(R.string.minute)}\"","900"))
        candleSizes.add(CandleSize("30 ${(context?:requireContext()).getString(R.string.minute)}","1800"))
        candleSizeListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val adapter = CandleSizeAdapter(this,candleSizes)
        candleSizeListView.adapter = adapter
        setupMinuteOptionsTracked()
        minutes.setOnClickListener { setupMinuteOptionsTracked() }
        hours.setOnClickListener { setupHourOptions() }
        days.setOnClickListener { setupDayOptions() }
    }

    /**
     * Only this tab's click handler logs the candle_size_selected_trade_chart analytics event; the
     * hour and day handlers do not log it.
     */
    fun setupMinuteOptionsTracked() {
        loadFonts()
        minutes.typeface =boldFont
        hours.typeface = regularFont
        days.typeface = regularFont

        candleSizes.clear()
        candleSizes.add(CandleSize("1 ${(context?:requireContext()).getString(R.string.minute)}","60"))
        candleSizes.add(CandleSize("5 ${(context?:requireContext()).getString(R.string.minute)}","300"))
        candleSizes.add(CandleSize("15 ${(context?:requireContext()).getString(R.string.minute)}","900"))
        candleSizes.add(CandleSize("30 ${(context?:requireContext()).getString(R.string.minute)}","1800"))

        minutes.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        hours.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.positions_open_gray_title_color
            )
        )
        days.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.positions_open_gray_title_color
            )
        )
        minuteLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        hourLine.setBackgroundColor(Color.parseColor("#1F1E51"))
        dayLine.setBackgroundColor(Color.parseColor("#1F1E51"))

        candleSizeListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val adapter = CandleSizeAdapter(this,candleSizes)
        candleSizeListView.adapter = adapter
        adapter.notifyDataSetChanged()
        replaceItemTouchListener(
            RecyclerTouchListener(
                activity,
                candleSizeListView,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        MarketUtils.instance.setTimeframeOption(candleSizes[position])
                        parentActivity.loadTradingWebView()
                        AnalyticsTracker.instance.logEvent("candle_size_selected_trade_chart", null)
                        dismiss()
                    }
                    override fun onItemLongPress(view: View?, position: Int) {}
                })
        )
    }

    /**
     * Must run after rootView is inflated and before any setup method, since every setup method
     * touches these lateinit views and would otherwise throw UninitializedPropertyAccessException.
     */
    fun bindViews() {
        candleSizeListView = rootView.findViewById(R.id.candleSizeListView)
        closeButton = rootView.findViewById(R.id.candleSizeCloseButton)
        minutes = rootView.findViewById(R.id.minutesTextView)
        hours = rootView.findViewById(R.id.hoursTextView)
        days = rootView.findViewById(R.id.daysTextView)
        minuteLine = rootView.findViewById(R.id.minutesView)
        hourLine = rootView.findViewById(R.id.hoursView)
        dayLine = rootView.findViewById(R.id.daysView)
    }

    fun setupCloseButton() { closeButton.setOnClickListener { dismiss() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Resizing is deferred to the show listener because the sheet container is looked up inside
     * the shown dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            applyBottomSheetHeight(it as BottomSheetDialog)
        }
        return dialog
    }

    /**
     * The order matters: views are bound first, then the minutes tab and the tab clicks are set
     * up, then the close button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_candle_size, container, false)
        bindViews()
        setupDefaultMinutesAndClicks()
        setupCloseButton()
        return rootView
    }
}
