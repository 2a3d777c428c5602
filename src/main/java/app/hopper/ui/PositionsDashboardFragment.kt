/*
 * Shows the hopper held in HopperSession: a header with balance, percent change, name, image,
 * default flag and latest activity, above one RecyclerView that lists open positions, orders,
 * shorts, reserved positions, trade history or outputs. A PelmelixHopper callback result is moved
 * to the main thread and stored in an all* list. applySortAndFilter then shapes it into a
 * displayed* list, which a newly swapped PositionsAdapter shows. currentTab and tabIndex choose
 * which list the loaders, pollers and swipe refresh touch. Three main-looper Handlers poll
 * activity, poll the current list and redraw rows; onCreateView and onResume start them, and
 * onPause stops them.
 */
package app.hopper.ui

import app.positions.PositionsAdapter
import alert.AlertDialogManager
import android.util.Log
import dialog.DialogResult
import pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps.CHPairName
import pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps.CHPortalMaps
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import java.time.ZoneId
import unnamed.PelmelixExchange
import unnamed.Hopper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import android.util.TypedValue
import kotlin.math.ceil
import kotlin.math.floor
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.balance2.BalanceBottomSheet
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.config_main.ConfigMainActivity as HopperConfigScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.menu_screen.CopyHopperMenuScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.menu_screen.PortfolioBotMenuScreen
import com.mellavel.screens.main_tab.positions.detail_screens.history_detail.screen.HistoryPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen.OpenPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.order_detail.screen.OrderPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.reserved_detail.screen.ReservedPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen.ShortPositionDetailScreen
import com.mellavel.screens.main_tab.positions.stats.web_view_stats_screen.PositionsStatisticsWebViewScreen
import com.mellavel.screens.main_tab.positions.synchronize.main_screen.SynchronizeExchangeScreen
import com.mellavel.screens.tutorial.onboarding.welcome_screen.OnboardingWelcomeScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import tutorial.TutorialManager
import com.squareup.picasso.Picasso
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.TickerStore
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory
import app.model2.HopperStateHolder
import dialog.DialogType
import app.crypto2.FragmentHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.auth.LoaderManager
import okhttp3.OkHttpClient
import app.hopper.outputs.HopperOutputBottomSheet
import app.selecthopper.SelectHopperDialogFragment
import app.market.TickerClient
import app.image2.CircleTransformation
import types.OrderFilterType
import types.PositionTab
import types.ViewHolderType
import unnamed.PelmelixHopper
import unnamed.HopperOrder
import unnamed.HopperPosition
import unnamed.HopperReserved
import unnamed.HopperSearchOptionsItemEntry
import unnamed.HopperSearchOptionsItemSortField
import unnamed.HopperSearchOptionsItemSortOrder
import unnamed.HopperShortPosition
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Holds all dashboard state in its own mutable fields. The nested callback and lambda classes keep
 * a reference to one instance and call back into it, so they act on whatever tab and lists that
 * instance holds when they run.
 */
class PositionsDashboardFragment : Fragment() {
    var selectedIndex = -1

    /**
     * The tab whose list the loaders, pollers, swipe refresh and search act on. selectTab is the
     * only method here that changes it. Each full loader callback discards its result when this no
     * longer names the tab it was started for.
     */
    var currentTab = PositionTab.OPENPOSITIONS
    /**
     * The sort or filter mode used by applySortAndFilter. selectTab sets PROFIT, RESULT or SEARCH
     * for each tab and leaves it unchanged for orders. applySortAndFilter itself writes PROFIT or
     * RESULT back when the current value has no branch for the tab.
     */
    var currentSortOrder = OrderFilterType.PROFIT
    /**
     * Only startActivityUpdates and startPositionUpdates assign these. The stop methods read them,
     * so calling a stop before its matching start throws UninitializedPropertyAccessException.
     * onCreateView starts both, which covers onPause and onDetach once the view exists.
     */
    lateinit var activityRunnable: Runnable
    lateinit var positionRunnable: Runnable
    var activeJob: Job? = null
    /**
     * bindSwipeRefresh and bindProgressViews bind these in onCreateView. showProgress,
     * hideProgress and onSwipeRefresh need them bound first.
     */
    lateinit var swipeToRefreshLayout: SwipeRefreshLayout
    lateinit var progressBar: ProgressBar
    lateinit var progressBarBackgroundView: ConstraintLayout

    /**
     * The numeric tab id passed to each adapter. selectTab maps 0 to open positions, 1 to orders,
     * 2 to shorts, 3 to reserved and 5 to trade history; 4 and other values are stored but load
     * nothing. checkIfOrderArguments sets it to 0, 1 or 5 without changing currentTab.
     */
    var tabIndex: Int = 0
    lateinit var rootView: View

    /**
     * Guards for the three loops. Each start method returns early while its flag is true, so the
     * repeated starts from onCreateView and onResume schedule only one runnable each. Only the
     * stop methods and onPause clear the flags.
     */
    var activityScheduled = false
    var positionScheduled = false
    var refreshScheduled = false

    var pendingHopperId: String? = null

    /**
     * Open orders as last fetched. applySortAndFilter has no orders branch, so this list is shown
     * in the order the server returns it.
     */
    var orders = mutableListOf<HopperOrder>()

    /**
     * The latest fetched list for each tab. Loaders replace these wholesale, and
     * applySortAndFilter reads them to build the displayed lists below.
     */
    var allOpenPositions = mutableListOf<HopperPosition>()
    var allShortPositions = mutableListOf<HopperShortPosition>()
    var allReservedPositions = mutableListOf<HopperReserved>()
    var allTradeHistory = mutableListOf<HopperTradeHistory>()

    /**
     * The lists actually handed to PositionsAdapter. Some branches assign the displayed field the
     * same list object as its all* field: the SEARCH branches with empty text, and the non-search
     * history branch. A later clear() on one, as the load methods do, then empties the other too.
     */
    var displayedOpenPositions = mutableListOf<HopperPosition>()
    var displayedShortPositions = mutableListOf<HopperShortPosition>()
    var displayedReservedPositions = mutableListOf<HopperReserved>()
    var displayedTradeHistory = mutableListOf<HopperTradeHistory>()

    /**
     * Per-row heights shared with every adapter built here, sized for 10000 rows.
     * checkIfOrderArguments fills it with 140 or 95 when it picks a tab; otherwise every entry
     * starts at 0. setItemHeight writes by row index, so an index of 10000 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    var itemHeights = Array(10000) { 0 }
    /**
     * All three Handlers use the main looper. The polling runnables therefore run on the main
     * thread and can read fields and views directly, while their network work is pushed to
     * Dispatchers.IO.
     */
    var activityHandler = Handler(Looper.getMainLooper())
    var positionHandler = Handler(Looper.getMainLooper())
    var refreshHandler = Handler(Looper.getMainLooper())

    lateinit var hopperStateTitle: TextView
    lateinit var hopperStateDescription: TextView
    lateinit var hopperStateIcon: ImageView
    lateinit var hopperStateDate: TextView
    lateinit var hopperUpdatingAssetsIcon: ImageView
    lateinit var hopperDefaultButton: ConstraintLayout
    lateinit var positionsTopViewHopperImage: ImageView
    lateinit var noPositionsText: TextView
    lateinit var positionsRecyclerView: RecyclerView
    lateinit var positionsBalanceButton: ConstraintLayout
    lateinit var positionsGoConfigButton: ConstraintLayout
    lateinit var positionsStatsButton: ConstraintLayout
    lateinit var positionsSyncButton: ConstraintLayout
    lateinit var openTopMenuButton: ConstraintLayout
    lateinit var hopperActivityButton: ConstraintLayout

    lateinit var startBalanceTextView: TextView
    lateinit var balanceTextView: TextView
    lateinit var positionCountText: TextView
    lateinit var hopperNameText: TextView
    lateinit var percentageTextView: TextView
    lateinit var positionsTopViewHopperDefaultIcon: ImageView

    /**
     * Data for the outputs tab. loadOutputs and loadOutputsBackground replace it, and it never
     * passes through applySortAndFilter.
     */
    var outputs = mutableListOf<HopperOutput>()

    /**
     * updateExchangeAndRegisterHopper registers this for AppConfig.tickerChangedEvent. Any
     * non-null broadcast redraws every bound row, so rows can show new ticker values without a
     * refetch. The launch is not tied to the view lifecycle, so positionsRecyclerView must already
     * be bound.
     */
    var hopperChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            CoroutineScope(Dispatchers.Main).launch {
                positionsRecyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Registered for AppConfig.positionsChangedEvent while the fragment is resumed. Each broadcast
     * goes through reloadCurrentTab, which resets search and sort order and refetches the current
     * tab with the progress overlay shown.
     */
    var positionsUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            CoroutineScope(Dispatchers.Main).launch {
                reloadCurrentTab()
            }
        }
    }

    /**
     * Matched against each item's pair, ignoring case, in the SEARCH branches of
     * applySortAndFilter. An empty string means no filtering.
     */
    var searchText = ""

    /**
     * calculateFetchSize and then calculateCurrentPage derive these two values; those methods
     * carry a worked example.
     */
    private var fetchion: Int = 100
    private var fetchLimit: Int = 100

    /**
     * onCreate sets this to true whenever arguments exist. That makes checkIfOrderArguments skip
     * the filter argument unless modeType is "results".
     */
    private var _argumentLoaded: Boolean = false

    // ─── Tab Nav Bar State ─────────────────────────────────────────────────
    private var selectedTab = "Open"  // "Open", "Orders", "Trade History"

    var httpClient: OkHttpClient = OkHttpClient()

    /**
     * Refetches the session hopper by its numeric id and, once the call returns, redraws the
     * header from HopperSession. The hopper returned by the call is not read here. Nothing happens
     * when no hopper is selected.
     */
    fun loadHopperDetails() {
        if (HopperSession.accessor.instance.hopper != null) {
            CoroutineScope(Dispatchers.IO).launch {
                val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
                // toInt needs a numeric id. An empty or non-numeric id throws
                // NumberFormatException inside this IO coroutine before any request is made.
                PelmelixHopper.getHopper(hopperId.toInt()) { _, _ ->
                    CoroutineScope(Dispatchers.Main).launch {
                        updateBalanceText()
                    }
                }
            }
        }
    }

    /**
     * The selection is stored in HopperStateHolder before the detail screen starts, and the
     * Intent carries no extras. Outputs have no detail screen and are ignored.
     */
    fun openPositionDetail(data: Any) {
        if (data is HopperPosition) {
            HopperStateHolder.instance.position = data
            startActivity(
                Intent(
                    context ?: requireContext(),
                    OpenPositionDetailScreen::class.java
                )
            )
        } else if (data is HopperOrder) {
            // The remaining branches start their screen only while the fragment is attached,
            // because startActivity on a fragment that is not added throws IllegalStateException.
            // When detached, the holder field is also left unchanged.
            if (this@PositionsDashboardFragment.isAdded) {
                HopperStateHolder.instance.order = data
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        OrderPositionDetailScreen::class.java
                    )
                )
            }
        } else if (data is HopperShortPosition) {
            if (this@PositionsDashboardFragment.isAdded) {
                HopperStateHolder.instance.shortPosition = data
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        ShortPositionDetailScreen::class.java
                    )
                )
            }
        } else if (data is HopperReserved) {
            if (this@PositionsDashboardFragment.isAdded) {
                HopperStateHolder.instance.reserved = data
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        ReservedPositionDetailScreen::class.java
                    )
                )
            }
        } else if (data is HopperOutput) {
            print("No detail page here")
        } else if (data is HopperTradeHistory) {
            if (this@PositionsDashboardFragment.isAdded) {
                HopperStateHolder.instance.tradeHistory = data
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        HistoryPositionDetailScreen::class.java
                    )
                )
            }
        }
    }

    /**
     * Runs before any view exists. Arguments are handled first and may start the hopper fetch. If
     * the session has no hopper yet, the hopper list is loaded and session updates begin. Finally
     * the selected hopper is refetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always sets a Bundle, so fragments made through it always reach lifesaver
        // and its hopper fetch. If the session also has no hopper, loadAllHoppersIfNeeded requests
        // the hopper list a second time, and both results pass through onHoppersLoaded.
        arguments?.let {
            _argumentLoaded = true
            lifesaver(it)
        }
        val hopperSession = HopperSession.accessor.instance

        if (hopperSession.hopper == null) {
            loadAllHoppersIfNeeded()
            updateBalanceText()
            hopperSession.startHopperUpdates()
        }

        // This runs even when the session hopper is still null, in which case loadHopperDetails
        // does nothing.
        loadHopperDetails()

        AnalyticsTracker.instance.trackScreen("PositionsDashboardScreen")
    }

    /**
     * Shows the global loader, then requests every hopper. onHoppersLoaded receives the result and
     * picks the session hopper. A second main-thread step then dismisses the loader and, if the
     * fragment is still attached, reloads the current tab.
     */
    fun loadAllHoppersIfNeeded() {
        LoaderManager.instance.showLoader(context ?: requireContext())

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getAllHoppers(null, null, null) { hoppers, error ->
                onHoppersLoaded(hoppers, error)
                // This is queued to the main thread after the launch that onHoppersLoaded starts
                // from this same callback. The hopper choice made there therefore happens before
                // this reload runs.
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.instance.dismissLoader()
                    if (isAdded) {
                        reloadCurrentTab()
                    }
                }
            }
        }
    }

    /**
     * A function object that fetchAllPositions passes to getAllHoppers. It only forwards the list
     * and the error to onHoppersLoaded on the instance it was built with.
     */
    internal class HoppersCallback(private val fragment: PositionsDashboardFragment) : (List<Hopper>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<Hopper>?, e: HopperAPIError?) {
            fragment.onHoppersLoaded(resp, e)
        }
    }

    /**
     * Handles the hopper list from either fetch path. An error ends with an alert and no
     * selection. A non-empty list is stored twice: once with all hoppers, once with only the
     * eligible ones (named, with an exchange, not market-maker bots). If no hopper is eligible, or
     * the list is null or empty, the user is sent to onboarding. Otherwise one hopper is chosen
     * and the dashboard is loaded for it.
     */
    private fun onHoppersLoaded(resp: List<Hopper>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                LoaderManager.Companion.getInstance().dismissLoader()
                println(e)
                // errMessage may be null, in which case an empty string is logged and shown.
                FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
                AlertDialogManager.Companion.getInstance().show(
                    DialogType.ERROR,
                    this@PositionsDashboardFragment.activity,
                    e.errMessage ?: "",
                    (context ?: requireContext()).getString(R.string.close),
                    (context ?: requireContext()).getString(R.string.close)
                ) { _ -> }
                return@launch
            }
            if (resp != null && resp.isNotEmpty()) {
                // This filter feeds only hopperCache and the selection below;
                // HopperSession.hoppers keeps the unfiltered list.
                val hoppers = resp.filter { h -> h.getName() != null && h.getExchange() != null && h.getBotType() != HopperBotType.MARKET_MAKER_HOPPER }
                HopperSession.instance.hoppers = resp.toMutableList()
                HopperSession.instance.hopperCache = hoppers
                if (hoppers.isEmpty()) {
                    LoaderManager.Companion.getInstance().dismissLoader()
                    if (isAdded) startActivity(Intent(context ?: requireContext(), OnboardingWelcomeScreen::class.java))
                } else {
                    LoaderManager.Companion.getInstance().dismissLoader()
                    if (isAdded) {
                        // With no stored selection, every eligible hopper whose setDefault is "1"
                        // is stored in turn, so the last such hopper wins. Example: eligible ids
                        // 7, 9 and 12, with 9 and 12 marked default, end with 12 selected. If none
                        // is marked, or the marked one has a null id (stored as ""), the first
                        // eligible hopper is used.
                        if (MarketUtils.getSelectedPair() == "") {
                            hoppers.forEach { h -> if (h.getSetDefault() == "1") {
                                MarketUtils.setSelectedPair(h.id ?: "")
                                HopperSession.accessor.hopper = h
                            } }
                            if (MarketUtils.getSelectedPair() == "") HopperSession.accessor.hopper = hoppers.first()
                        } else {
                            // With a stored selection, the hopper whose id equals it is used. If
                            // that hopper was filtered out or no longer exists, the first eligible
                            // hopper is used and the stored selection is left as it was.
                            var f = false
                            hoppers.forEach { h -> if (h.id == MarketUtils.getSelectedPair()) { f = true; HopperSession.accessor.hopper = h } }
                            if (!f) HopperSession.accessor.hopper = hoppers.first()
                        }
                        // The calls after fetchConfig all read HopperSession's hopper, which is
                        // why they come after the choice above.
                        HopperSession.instance.fetchConfig()
                        updateBalanceText()
                        loadOpenPositions()
                        updateExchangeAndRegisterHopper()
                        showErrorMessage()
                        // isWalletReady is consumed once: it is cleared before any tour shows.
                        // Only the first load after it was set shows the hopper-created tour, and
                        // only when exactly one eligible hopper exists.
                        if (HopperSession.instance.isWalletReady) {
                            HopperSession.instance.isWalletReady = false
                            if (hoppers.size == 1) TutorialManager.instance.showHopperCreatedTour(context ?: requireContext())
                            else TutorialManager.instance.showDashboardTutorials(context ?: requireContext())
                        } else {
                            TutorialManager.instance.showDashboardTutorials(context ?: requireContext())
                        }
                    }
                }
            } else if (isAdded) {
                LoaderManager.Companion.getInstance().dismissLoader()
                startActivity(Intent(context ?: requireContext(), OnboardingWelcomeScreen::class.java))
            }
        }
    }

    /**
     * Always attaches an empty Bundle, so onCreate treats every instance made here as having
     * arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            PositionsDashboardFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    // ─── Lifecycle and Initialization ────────────────────────────────────────────

    

    fun lifesaver(arguments: Bundle) {
        // Runs the argument steps in order. The first step that throws is recorded to Crashlytics
        // and the rest are skipped, so a failure in tab or size setup also prevents the hopper
        // fetch.
        try {
            checkIfOrderArguments(arguments)
            calculateFetchSize()
            calculateCurrentPage()
            fetchPositionsShowProgress()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The filter argument is applied only when _argumentLoaded is false, which after onCreate
     * means modeType is "results". Example: filter "openOrders" with modeType "results" gives
     * tabIndex 1 and all heights 140. The same filter without that modeType leaves tabIndex at 0
     * and heights at 0. A missing or unknown filter selects index 0. currentTab is not changed
     * here.
     */
    private fun checkIfOrderArguments(arguments: Bundle) {
        if ((arguments.getString("modeType") ?: "") == "results") _argumentLoaded = false

        if (!_argumentLoaded) {
            when (arguments.getString("filter")) {
                "openOrders" -> {
                    selectedTab = "Orders"
                    tabIndex = 1
                    itemHeights.fill(140)
                }

                "tradeHistory" -> {
                    selectedTab = "Trade History"
                    tabIndex = 5
                    itemHeights.fill(95)
                }

                else -> {
                    selectedTab = "Open"
                    tabIndex = 0
                    itemHeights.fill(95)
                }
            }
        }
    }

    // ─── UI Setup Methods ───────────────────────────────────────────────────────

    private fun setupPositionsRecyclerView() {
        // With no item animator, adapter swaps and notifyDataSetChanged redraw without change
        // animations.
        positionsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        positionsRecyclerView.itemAnimator = null
        positionsRecyclerView.setItemViewCacheSize(20)
    }

    // ─── Data Fetching Methods ──────────────────────────────────────────────────

    private fun calculateFetchSize() {
        // Estimates how many rows fit below a fixed header and stores that count, at least 6, in
        // fetchLimit. Example: density 2.0 and a height of 1600 px give a header of 32 + 336 = 368
        // px, a body of 1232 px, a cell of 190 px and floor(6.48) = 6 rows. A screen shorter than
        // the header yields a negative count, which the minimum lifts to 6.
        val metrics = resources.displayMetrics
        val density = metrics.density
        val dp16 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, metrics
        )
        val dp168 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 168f, metrics
        )
        val cellPx = (95 * density).toInt()
        val headerTotal = dp16 + dp168
        val bodyPx = metrics.heightPixels - headerTotal
        val rowsPerViewport = floor(bodyPx / cellPx.toDouble()).toInt()
        fetchLimit = maxOf(rowsPerViewport, 6)
    }

    /**
     * Must run once, after calculateFetchSize, because each call multiplies fetchLimit by 6 again.
     * Continuing the example, 6 rows become a fetchLimit of 36, and fetchion becomes ceil(36 /
     * 100f) = 1. A fetchLimit of 600 would give 6.
     */
    private fun calculateCurrentPage() {
        try {
            val rows = fetchLimit
            fetchLimit = rows * 6
            fetchion = ceil(fetchLimit / 100f).toInt()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Only delegates. The loader it shows is the global one from fetchAllPositions, not the list's
     * progress overlay.
     */
    private fun fetchPositionsShowProgress() {
        fetchAllPositions()
    }

    /**
     * Shows the global loader, then requests the hopper list through HoppersCallback.
     * onHoppersLoaded dismisses the loader and, on success, goes on to load open positions.
     */
    private fun fetchAllPositions() {
        LoaderManager.Companion.getInstance().showLoader(context)
        // First fetch hoppers
        PelmelixHopper.getAllHoppers(null, null, null, HoppersCallback(this))
    }

    /**
     * Forwards an open-positions result to onPositionsLoaded, the same way HoppersCallback
     * forwards hoppers.
     */
    internal class PositionsCallback(private val fragment: PositionsDashboardFragment) : (List<HopperPosition>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<HopperPosition>?, e: HopperAPIError?) {
            fragment.onPositionsLoaded(resp, e)
        }
    }

    /**
     * Stores a fetched open-positions list and updates the count in the session and in the header
     * text. It then picks the empty-state message, re-sorts and swaps in a recycling adapter.
     * hideProgress runs on both error and success. The empty message uses the size before
     * applySortAndFilter, which can differ when a search filter is active.
     */
    private fun onPositionsLoaded(resp: List<HopperPosition>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                println(e)
            } else {
                displayedOpenPositions = (resp ?: emptyList()).toMutableList()
                allOpenPositions = (resp ?: emptyList()).toMutableList()
                HopperSession.instance.openPositionCount = displayedOpenPositions.size
                // Replaces only a literal "#" in the current text. Example: "# open" with four
                // positions becomes "4 open". Once replaced, or once updateBalanceText has written
                // the bot-type label there, no "#" is left, and later calls change nothing.
                val countTv = rootView.findViewById<TextView>(R.id.positionCountText)
                countTv.text = countTv.text.toString().replace("#", displayedOpenPositions.size.toString())
                if (displayedOpenPositions.isEmpty()) {
                    noPositionsText.isVisible = true
                    noPositionsText.text = "No open positions"
                } else {
                    noPositionsText.isVisible = false
                }
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedOpenPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
            }
            hideProgress()
        }
    }

    internal class OrdersCallback(private val fragment: PositionsDashboardFragment) : (List<HopperOrder>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<HopperOrder>?, e: HopperAPIError?) {
            fragment.onOrdersLoaded(resp, e)
        }
    }

    /**
     * Orders skip sorting. applySortAndFilter has no orders branch, so the call below leaves
     * orders in server order and only re-sorts whatever tab is current.
     */
    private fun onOrdersLoaded(resp: List<HopperOrder>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                println(e)
            } else {
                orders = (resp ?: emptyList()).toMutableList()
                if (orders.isEmpty()) {
                    noPositionsText.isVisible = true
                    noPositionsText.text = "No open orders"
                } else {
                    noPositionsText.isVisible = false
                }
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        orders,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
            }
            hideProgress()
        }
    }

    internal class TradeHistoryCallback(private val fragment: PositionsDashboardFragment) : (List<HopperTradeHistory>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<HopperTradeHistory>?, e: HopperAPIError?) {
            fragment.onTradeHistoryLoaded(resp, e)
        }
    }

    /**
     * Stores both copies and sorts the displayed one newest first. When currentTab is HISTORY,
     * applySortAndFilter then reassigns displayedTradeHistory to allTradeHistory or its search
     * result, both in server order, and that list is what the new adapter receives.
     */
    private fun onTradeHistoryLoaded(resp: List<HopperTradeHistory>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                println(e)
            } else {
                allTradeHistory = (resp ?: emptyList()).toMutableList()
                displayedTradeHistory = (resp ?: emptyList()).toMutableList()
                displayedTradeHistory.sortWith(TradeHistoryDateComparator<Any>())
                if (displayedTradeHistory.isEmpty()) {
                    noPositionsText.isVisible = true
                    noPositionsText.text = "No trade history"
                } else {
                    noPositionsText.isVisible = false
                }
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedTradeHistory,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
            }
            hideProgress()
        }
    }

    /**
     * The binding order matters. Views are bound before any method reads them, and the progress
     * views before showProgress can run. setupRecyclerView installs an initial PositionsAdapter
     * before clearAdapter, which casts the current adapter, can be reached. The refresh loop
     * starts last, once an adapter exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(
            R.layout.tab_bar_positions,
            container,
            false
        )

        bindViews()
        bindProgressViews()

        // Ticker events are registered here and again in onResume. LocalBroadcastManager keeps one
        // record per registration, and one unregister removes them all.
        updateExchangeAndRegisterHopper()

        // startPositionUpdates and startActivityUpdates are also called from onResume; their
        // scheduled flags make the second call a no-op.
        startPositionUpdates()
        startActivityUpdates()

        HopperSession.accessor.instance.registerReceiver()
        // This receiver for positions-change broadcasts is removed by onPause and added back by
        // onResume.
        registerPositionsReceiver()

        bindClickListeners()
        setupRecyclerView()
        bringRecyclerToFront()
        bindSwipeRefresh()
        startRefreshLoop()

        // Tapping the default button asks whether to make this hopper the default; see
        // checkDefaultHopper.
        hopperDefaultButton.setOnClickListener { checkDefaultHopper() }

        return rootView
    }

    /**
     * Repeats the onPause teardown. onPause has normally run already, and unregistering a receiver
     * that LocalBroadcastManager does not hold simply returns. Both stop methods read lateinit
     * runnables, so they rely on onCreateView having run.
     */
    override fun onDetach() {
        super.onDetach()
        unregisterHopperReceiver()
        stopPositionUpdates()
        stopActivityUpdates()
        unregisterPositionsReceiver()
        activeJob?.cancel()
    }

    /**
     * Stops polling, the 2000 ms refresh loop and unregisters both receivers while not in the
     * foreground. onResume restarts them.
     */
    override fun onPause() {
        super.onPause()
        unregisterHopperReceiver()
        stopPositionUpdates()
        stopActivityUpdates()
        unregisterPositionsReceiver()
        // The refresh runnable is a local object, so the only way to cancel it is to drop every
        // callback on refreshHandler. Clearing the flag lets startRefreshLoop begin a new loop on
        // resume.
        refreshHandler.removeCallbacksAndMessages(null)
        refreshScheduled = false
        activeJob?.cancel()
    }

    /**
     * Restarts what onPause stopped. The stop methods cleared the scheduled flags, so each start
     * here posts a fresh runnable. loadHopperDetails also refetches the hopper and redraws the
     * header.
     */
    override fun onResume() {
        super.onResume()
        loadHopperDetails()
        updateExchangeAndRegisterHopper()
        startPositionUpdates()
        startActivityUpdates()
        registerPositionsReceiver()
        startRefreshLoop()
    }

    /**
     * Asks the session to resume hopper updates.
     */
    override fun onStart() {
        super.onStart()
        fetchHopperData()
    }

    /**
     * Points TickerClient at the session hopper's exchange, then registers for ticker-change
     * broadcasts. Two exchange keys are rewritten before selection, and any other key passes
     * through unchanged. Registration happens even when there is no hopper or no exchange.
     */
    fun updateExchangeAndRegisterHopper() {
        val hopperSession = HopperSession.accessor.instance

        if (hopperSession.hopper?.exchange != null) {
            var exchange = hopperSession.hopper?.exchange ?: "binance"
            if (exchange == "binanceus") {
                exchange = "binance_us"
            } else if (exchange == "gdax") {
                exchange = "coinbasepro"
            }

            TickerClient.instance.selectExchange(exchange)
        }

        // Uses the application context, so registration does not depend on the fragment being
        // attached. onPause, onDetach and onHopperSelected unregister it.
        LocalBroadcastManager.getInstance(BaseApplication.appContext)
            .registerReceiver(
                hopperChangeReceiver,
                IntentFilter(AppConfig.tickerChangedEvent)
            )
    }

    /**
     * Redraws every row every 2000 ms, starting immediately, so values read during binding can
     * change without a refetch. Only onPause stops it.
     */
    fun startRefreshLoop() {
        if (refreshScheduled) return

        refreshScheduled = true

        val refreshRunnable = object : Runnable {
            override fun run() {
                CoroutineScope(Dispatchers.Main).launch {
                    positionsRecyclerView.adapter?.notifyDataSetChanged()
                }
                // The runnable re-posts itself after each run, so the loop continues until
                // refreshHandler's callbacks are removed.
                refreshHandler.postDelayed(this, 2000L)
            }
        }
        refreshHandler.post(refreshRunnable)
    }

    fun updateBalanceText() {
        if (!isAdded) return

        val hopperInstance = HopperSession.accessor.instance

        val hopper = hopperInstance.hopper ?: return

        val balanceStr = (hopper.totalCurrency ?: "0").toDouble()
        val baseCurrency = hopperInstance.hopper?.baseCurrency ?: "0"
        val startBalanceStr = (hopperInstance.hopper?.startBalance ?: "0").toDouble()

        startBalanceTextView.text = "$startBalanceStr"

        // Overwrites positionCountText with a bot-type label. Index-fund and copy-trading hoppers
        // get their own strings; every other type gets the trading-bot string.
        positionCountText.text = when {
            hopperInstance.hopper?.botType == HopperBotType.INDEX_FUND_HOPPER ->
                (context ?: requireActivity()).getString(R.string.portfolio_bot)
            hopperInstance.hopper?.botType == HopperBotType.COPY_TRADING_HOPPER ->
                (context ?: requireActivity()).getString(R.string.copy_bot)
            else -> (context ?: requireActivity()).getString(R.string.trading_bot)
        }

        CoroutineScope(Dispatchers.Main).launch {
            updateDefaultIcon()
        }
        balanceTextView.text = "$balanceStr $baseCurrency"

        if (hopperInstance.hopper != null) {
            CoroutineScope(Dispatchers.IO).launch {
                val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
                // A second fetch, used only for the name. The name is shown as returned, without
                // the entity cleanup or the 25-character cut that TitleCallbackLambda applies. A
                // null name leaves the TextView empty.
                PelmelixHopper.getHopper(hopperId.toInt()) { updatedHopper, _ ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (isAdded) {
                            hopperNameText.text = updatedHopper?.name
                        }
                    }
                }
            }
        }

        loadHopperImage()

        // A start balance of exactly 0.0 skips the percent calculation and shows "0.0%" in the
        // positive colour. Otherwise the sign of MarketUtils.percentChange decides the look. Zero
        // or more gets a "+" prefix and the positive colour; a negative value keeps its own minus
        // sign and gets the negative colour.
        if (startBalanceStr == 0.0) {
            percentageTextView.text = "${startBalanceStr}%"
            percentageTextView.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.appContext,
                    R.color.positive_color
                )
            )
        } else {
            val percentChange =
                MarketUtils.percentChange(startBalanceStr, balanceStr)

            if (percentChange >= 0.0) {
                percentageTextView.text = "+${percentChange}%"
                percentageTextView.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.appContext,
                        R.color.positive_color
                    )
                )
            } else {
                percentageTextView.text = "${percentChange}%"
                percentageTextView.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.appContext,
                        R.color.negative_color
                    )
                )
            }
        }
    }

    fun loadHopperImage() {
        CoroutineScope(Dispatchers.Main).launch {
            val hopperInstance = HopperSession.accessor.instance
            val image = hopperInstance.hopper?.image ?: ""

            // Picasso rejects an empty path with IllegalArgumentException, so an empty or missing
            // URL uses the bundled placeholder directly. A non-empty URL is loaded with that
            // placeholder showing while it loads, and the image is cropped to a circle.
            if (image != "") {
                Picasso.get()
                    .load(
                        hopperInstance.hopper?.image ?: ""
                    )
                    .placeholder(R.drawable.mock_hopper_image)
                    .transform(CircleTransformation())
                    .into(positionsTopViewHopperImage)
            } else {
                positionsTopViewHopperImage.setImageResource(R.drawable.mock_hopper_image)
            }
        }
    }

    fun updateDefaultIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            val isDefault = HopperSession.accessor.instance.hopper?.setDefault
            // Only the string "1" counts as default; null or any other value shows the inactive
            // icon.
            if (isDefault == "1") {
                positionsTopViewHopperDefaultIcon.setImageResource(R.drawable.ic_hopper_default_active_icon)
            } else {
                positionsTopViewHopperDefaultIcon.setImageResource(R.drawable.ic_hopper_default_inactive_icon)
            }
        }
    }

    /**
     * Only a hopper whose setDefault is "0" or missing gets the confirmation dialog; any other
     * value does nothing. After the dialog, ActionTapListener handles the result and the icon is
     * redrawn from the session hopper.
     */
    fun checkDefaultHopper() {
        CoroutineScope(Dispatchers.IO).launch {
            val hopperInstance = HopperSession.accessor.instance

            val isDefault = hopperInstance.hopper?.setDefault ?: "0"

            if (isDefault == "0") {
                AlertDialogManager.instance.show(
                    DialogType.WARNING,
                    context ?: requireActivity(),
                    (context ?: requireContext()).getString(R.string.are_you_sure_default),
                    (context ?: requireContext()).getString(R.string.yes),
                    (context ?: requireContext()).getString(R.string.cancel)
                ) {
                    ActionTapListener(this@PositionsDashboardFragment).onAction(it)
                    updateDefaultIcon()
                }
            }
        }
    }

    /**
     * Installs a vertical layout and an adapter over displayedOpenPositions, so clearAdapter
     * always finds a PositionsAdapter. Up to 500 open-position holders are kept in the shared pool
     * and 500 views are cached, so recycled rows are available across the frequent adapter swaps.
     */
    fun setupRecyclerView() {
        positionsRecyclerView.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        positionsRecyclerView.recycledViewPool
            .setMaxRecycledViews(ViewHolderType.OPEN_VIEW_HOLDER.value, 500)
        positionsRecyclerView.setItemViewCacheSize(500)

        val adapter = PositionsAdapter(
            displayedOpenPositions,
            tabIndex,
            currentSortOrder,
            currentTab,
            itemHeights,
            this
        )

        positionsRecyclerView.swapAdapter(adapter, true)
    }

    fun bringRecyclerToFront() {
        positionsRecyclerView.bringToFront()
    }

    /**
     * Pull-to-refresh goes to onSwipeRefresh, which works only on cached data.
     */
    fun bindSwipeRefresh() {
        swipeToRefreshLayout = rootView.findViewById(R.id.positionSwipeRefreshLayout)
        swipeToRefreshLayout.setOnRefreshListener { onSwipeRefresh() }
    }

    fun bindProgressViews() {
        progressBar = rootView.findViewById(R.id.positionsProgressBar)
        progressBarBackgroundView = rootView.findViewById(R.id.positionsProgressBarConstraintLayout)
    }

    fun bindViews() {
        hopperStateTitle = rootView.findViewById(R.id.hopperActivityTitleText)
        hopperStateDescription = rootView.findViewById(R.id.hopperActivityDescriptionText)
        hopperStateIcon = rootView.findViewById(R.id.hopperActivityImage)
        hopperStateDate = rootView.findViewById(R.id.hopperActivityDateText)
        hopperUpdatingAssetsIcon = rootView.findViewById(R.id.hopperActivityUpdatingAssetsIcon)
        hopperDefaultButton = rootView.findViewById(R.id.positionsTopViewHopperDefaultButton)
        positionsTopViewHopperImage = rootView.findViewById(R.id.positionsTopViewHopperImage)
        noPositionsText = rootView.findViewById(R.id.positionScreenEmptyStateTextView)
        positionsRecyclerView = rootView.findViewById(R.id.positionsRecyclerView)
        positionsBalanceButton = rootView.findViewById(R.id.positionsBalanceButton)
        positionsGoConfigButton = rootView.findViewById(R.id.positionsGoConfigButton)
        positionsStatsButton = rootView.findViewById(R.id.positionsStatsButton)
        positionsSyncButton = rootView.findViewById(R.id.positionsSyncButton)
        openTopMenuButton = rootView.findViewById(R.id.openTopMenuButton)
        hopperActivityButton = rootView.findViewById(R.id.hopperActivityButton)
        startBalanceTextView = rootView.findViewById(R.id.startBalanceTextView)
        balanceTextView = rootView.findViewById(R.id.balanceTextView)
        positionCountText = rootView.findViewById(R.id.positionCountText)
        hopperNameText = rootView.findViewById(R.id.hopperNameText)
        percentageTextView = rootView.findViewById(R.id.percentageTextView)
        positionsTopViewHopperDefaultIcon = rootView.findViewById(R.id.positionsTopViewHopperDefaultIcon)
    }

    /**
     * Does not fetch anything. It re-sorts the cached list for the current tab, swaps in a new
     * recycling adapter, then stops the refresh indicator. On the outputs tab only the indicator
     * is stopped. For orders, applySortAndFilter changes nothing, so the new adapter simply gets
     * the same orders list.
     */
    private fun onSwipeRefresh() {
        when (currentTab) {
            PositionTab.OPENPOSITIONS -> {
                applySortAndFilter()

                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedOpenPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
                hideProgress()
            }

            PositionTab.HISTORY -> {
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedTradeHistory,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
                hideProgress()
            }

            PositionTab.ORDERS -> {
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        orders,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
                hideProgress()
            }

            PositionTab.SHORTPOSITIONS -> {
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedShortPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
                hideProgress()
            }

            PositionTab.RESERVEDPOSITIONS -> {
                applySortAndFilter()
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedReservedPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    true
                )
                hideProgress()
            }

            else -> {}
        }
        swipeToRefreshLayout.isRefreshing = false
    }

    /**
     * One BalanceBottomSheet is created each time the view is created and is reused for every tap
     * on the balance button.
     */
    fun bindClickListeners() {
        val balanceFragment = BalanceBottomSheet(this)
        positionsBalanceButton.setOnClickListener { onBalanceButtonClick(balanceFragment) }
        positionsGoConfigButton.setOnClickListener { onGoConfigClick() }
        positionsStatsButton.setOnClickListener { onStatsClick() }
        positionsSyncButton.setOnClickListener { onSyncClick() }
        openTopMenuButton.setOnClickListener { onTopMenuClick() }
        hopperActivityButton.setOnClickListener { onOutputButtonClick() }
    }

    private fun onBalanceButtonClick(balanceFragment: BalanceBottomSheet) {
        AnalyticsTracker.instance.logEvent("edit_selected_positions_dashboard", null)
        balanceFragment.show(requireFragmentManager(), "synchronizeFragment")
    }

    /**
     * Chooses the settings screen by bot type. Copy-trading and index-fund hoppers have their own
     * menus; any other type, or no hopper at all, opens the general config screen.
     */
    private fun onGoConfigClick() {
        if (isAdded) {
            val hopperSession = HopperSession.accessor.instance
            if (hopperSession.hopper?.botType == HopperBotType.COPY_TRADING_HOPPER) {
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        CopyHopperMenuScreen::class.java
                    )
                )
            } else if (hopperSession.hopper?.botType == HopperBotType.INDEX_FUND_HOPPER) {
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        PortfolioBotMenuScreen::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        HopperConfigScreen::class.java
                    )
                )
            }
        }
    }

    private fun onStatsClick() {
        AnalyticsTracker.instance.logEvent("stats_selected_positions_dashboard", null)
        this@PositionsDashboardFragment.startActivity(
            Intent(
                activity,
                PositionsStatisticsWebViewScreen::class.java
            )
        )
    }

    /**
     * Copy-trading hoppers get a not-available dialog instead of the sync screen. The analytics
     * event is logged only when the screen actually opens.
     */
    private fun onSyncClick() {
        if (isAdded) {
            val hopper = HopperSession.accessor.instance.hopper
            if (hopper?.botType == HopperBotType.COPY_TRADING_HOPPER) {
                AlertDialogManager.instance.show(
                    DialogType.SUCCESS,
                    activity,
                    (context ?: requireContext()).getString(R.string.feature_not_avail_bot_type),
                    (context ?: requireContext()).getString(R.string.ok),
                    null
                ) { }
            } else {
                AnalyticsTracker.instance.logEvent("sync_selected_positions_dashboard", null)
                startActivity(
                    Intent(
                        context ?: requireContext(),
                        SynchronizeExchangeScreen::class.java
                    )
                )
            }
        }
    }

    /**
     * The menu button is disabled while the hopper picker is open, so further taps do nothing. The
     * ON_DESTROY observer re-enables it through CurrentActivityLambda, which does so only while
     * HopperSession.instance.activity is non-null. Choosing a hopper runs onHopperSelected.
     */
    private fun onTopMenuClick() {
        val fragment = SelectHopperDialogFragment {
            onHopperSelected()
        }
        fragment.show(requireFragmentManager(), "cyvaToDialog")
        openTopMenuButton.isEnabled = false
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) CurrentActivityLambda(this)() })
    }

    /**
     * Uses the same disable and re-enable pattern as the hopper picker. The observer re-enables
     * both buttons, not just this one.
     */
    private fun onOutputButtonClick() {
        val fragment = HopperOutputBottomSheet()
        AnalyticsTracker.instance.logEvent("output_selected_positions_dashboard", null)

        fragment.show(requireFragmentManager(), "outputScreen")
        hopperActivityButton.isEnabled = false
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) CurrentActivityLambda(this)() })
    }

    /**
     * The order after a hopper change: redraw the header, then reload the current tab (which
     * clears search and resets the sort). Next, drop every ticker registration before adding one,
     * so exactly one remains. Finally, show any hopper error.
     */
    fun onHopperSelected() {
        AnalyticsTracker.instance.logEvent("hopper_list_selected_positions_dashboard", null)
        updateBalanceText()
        selectTab(tabIndex)
        unregisterHopperReceiver()
        updateExchangeAndRegisterHopper()
        showErrorMessage()
    }

    /**
     * Removes every registration of hopperChangeReceiver, however many times it was registered.
     */
    private fun unregisterHopperReceiver() {
        LocalBroadcastManager.getInstance(BaseApplication.appContext)
            .unregisterReceiver(hopperChangeReceiver)
    }

    fun registerPositionsReceiver() {
        LocalBroadcastManager.getInstance(BaseApplication.appContext)
            .registerReceiver(
                positionsUpdateReceiver,
                IntentFilter(AppConfig.positionsChangedEvent)
            )
    }

    fun unregisterPositionsReceiver() {
        LocalBroadcastManager.getInstance(BaseApplication.appContext)
            .unregisterReceiver(positionsUpdateReceiver)
    }

    /**
     * removeCallbacks drops only posts that have not run yet. Clearing the flag lets the next
     * start create and post a new runnable.
     */
    fun stopActivityUpdates() {
        activityHandler.removeCallbacks(activityRunnable)
        activityScheduled = false
    }

    fun stopPositionUpdates() {
        positionHandler.removeCallbacks(positionRunnable)
        positionScheduled = false
    }

    // region data loading

    fun fetchHopperData() {
        CoroutineScope(Dispatchers.IO).launch {
            HopperSession.accessor.instance.startHopperUpdates()
        }
    }

    /**
     * Orders open positions by entryDate, oldest first. Both dates must match "yyyy-MM-dd
     * HH:mm:ss". LocalDateTime.parse throws DateTimeParseException on any other text and
     * NullPointerException on a null date, and either one aborts the sort.
     */
    class PositionTimeComparator : Comparator<HopperPosition> {
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        override fun compare(o1: HopperPosition?, o2: HopperPosition?): Int {
            val date1 = o1?.entryDate
            val localDate1: LocalDateTime = LocalDateTime.parse(date1, formatter)

            val date2 = o2?.entryDate
            val localDate2: LocalDateTime = LocalDateTime.parse(date2, formatter)

            return localDate1.compareTo(localDate2)
        }
    }

    /**
     * A full load with the progress overlay: it clears what is shown, fetches, and swaps in a
     * recycling adapter on the main thread. A null result or any error shows an empty list. If the
     * fragment was detached or the tab changed in the meantime, the result is dropped and
     * hideProgress is left to the loader of the new tab.
     */
    fun loadOpenPositions() {
        displayedOpenPositions.clear()
        clearAdapter()
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

            PelmelixHopper.getAllPositions(hopperId) { positions, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isAdded || currentTab != PositionTab.OPENPOSITIONS) return@launch

                    allOpenPositions = positions?.toMutableList() ?: mutableListOf()
                    applySortAndFilter()

                    positionsRecyclerView.swapAdapter(
                        PositionsAdapter(
                            displayedOpenPositions,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        ),
                        true
                    )
                    hideProgress()
                }
            }
        }
    }

    /**
     * The polling variant: no clearing and no progress overlay, and a null result keeps the
     * previous data. The list is stored and sorted even while another tab is showing. The adapter
     * is swapped only on the open-positions tab, with false, so the new adapter reuses the rows on
     * screen instead of having them removed first.
     */
    private fun loadOpenPositionsBackground() {
        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

        PelmelixHopper.getAllPositions(hopperId) { positions, _ ->
            if (positions == null) return@getAllPositions

            CoroutineScope(Dispatchers.Main).launch {
                allOpenPositions = positions.toMutableList()
                // applySortAndFilter works on currentTab. When another tab is showing, this call
                // rebuilds that tab's displayed list, not the open positions.
                applySortAndFilter()
                if (currentTab != PositionTab.OPENPOSITIONS) return@launch
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedOpenPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ),
                    false
                )
            }
        }
    }

    /**
     * Same flow as loadOpenPositions, for short positions, with the tab check against
     * SHORTPOSITIONS.
     */
    fun loadShortPositions() {
        displayedShortPositions.clear()
        clearAdapter()
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
            PelmelixHopper.getShortPositions(hopperId) { shortPositions, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isAdded || currentTab != PositionTab.SHORTPOSITIONS) return@launch

                    allShortPositions = shortPositions?.toMutableList() ?: mutableListOf()
                    applySortAndFilter()

                    positionsRecyclerView.swapAdapter(
                        PositionsAdapter(
                            displayedShortPositions,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        ),
                        true
                    )
                    hideProgress()
                }
            }
        }
    }

    /**
     * The polling variant for shorts; it follows the same rules as loadOpenPositionsBackground.
     */
    private fun loadShortPositionsBackground() {
        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
        PelmelixHopper.getShortPositions(hopperId) { shortPositions, _ ->
            if (shortPositions == null) return@getShortPositions

            CoroutineScope(Dispatchers.Main).launch {
                allShortPositions = shortPositions.toMutableList()
                applySortAndFilter()
                if (currentTab == PositionTab.SHORTPOSITIONS) positionsRecyclerView.swapAdapter(PositionsAdapter(displayedShortPositions, tabIndex, currentSortOrder, currentTab, itemHeights, this@PositionsDashboardFragment), false)
            }
        }
    }

    /**
     * Orders shorts by startDate, oldest first, with the same format rule and exceptions as
     * PositionTimeComparator.
     */
    class ShortPositionTimeComparator : Comparator<HopperShortPosition> {
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        override fun compare(o1: HopperShortPosition?, o2: HopperShortPosition?): Int {
            val date1 = o1?.startDate
            val localDate1: LocalDateTime = LocalDateTime.parse(date1, formatter)

            val date2 = o2?.startDate
            val localDate2: LocalDateTime = LocalDateTime.parse(date2, formatter)

            return localDate1.compareTo(localDate2)
        }
    }

    /**
     * Same flow as loadOpenPositions, for reserved positions, with the tab check against
     * RESERVEDPOSITIONS.
     */
    fun loadReservedPositions() {
        displayedReservedPositions.clear()
        clearAdapter()
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
            PelmelixHopper.getReservedPositions(hopperId) { reservedPositions, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isAdded || currentTab != PositionTab.RESERVEDPOSITIONS) return@launch

                    allReservedPositions = reservedPositions?.toMutableList() ?: mutableListOf()
                    applySortAndFilter()

                    positionsRecyclerView.swapAdapter(
                        PositionsAdapter(
                            displayedReservedPositions,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        ),
                        true
                    )
                    hideProgress()
                }
            }
        }
    }

    /**
     * The polling variant for reserved positions; it follows the same rules as
     * loadOpenPositionsBackground.
     */
    private fun loadReservedPositionsBackground() {
        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
        PelmelixHopper.getReservedPositions(hopperId) { reservedPositions, _ ->
            if (reservedPositions == null) return@getReservedPositions

            CoroutineScope(Dispatchers.Main).launch {
                allReservedPositions = reservedPositions.toMutableList()
                applySortAndFilter()
                if (currentTab == PositionTab.RESERVEDPOSITIONS) positionsRecyclerView.swapAdapter(PositionsAdapter(displayedReservedPositions, tabIndex, currentSortOrder, currentTab, itemHeights, this@PositionsDashboardFragment), false)
            }
        }
    }

    /**
     * Orders reserved positions by startDate, oldest first, with the same parse rules as
     * PositionTimeComparator.
     */
    class ReservedByTimeComparator : Comparator<HopperReserved> {
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        override fun compare(o1: HopperReserved?, o2: HopperReserved?): Int {
            val date1 = o1?.startDate
            val localDate1: LocalDateTime = LocalDateTime.parse(date1, formatter)

            val date2 = o2?.startDate
            val localDate2: LocalDateTime = LocalDateTime.parse(date2, formatter)

            return localDate1.compareTo(localDate2)
        }
    }

    /**
     * Same flow as loadOpenPositions, for trade history. The result is not date-sorted here. On
     * the history tab, applySortAndFilter shows it in server order or filtered by search.
     */
    fun loadTradeHistory() {
        displayedTradeHistory.clear()
        clearAdapter()
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            // The window starts 365 days before now, formatted in the device time zone and US
            // locale. At most 200 trades are requested.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -365)
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val fromDate = formatter.format(calendar.time)

            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

            PelmelixHopper.getTradeHistory(hopperId, fromDate, 200) { history, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isAdded || currentTab != PositionTab.HISTORY) return@launch

                    allTradeHistory = history?.toMutableList() ?: mutableListOf()
                    applySortAndFilter()

                    positionsRecyclerView.swapAdapter(
                        PositionsAdapter(
                            displayedTradeHistory,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        ),
                        true
                    )
                    hideProgress()
                }
            }
        }
    }

    /**
     * The 365-day window is recomputed on every poll, so its start moves forward with the clock.
     */
    private fun loadTradeHistoryBackground() {
        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -365)

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val fromDate = formatter.format(calendar.time)

        PelmelixHopper.getTradeHistory(hopperId, fromDate, 200) { tradeHistory, _ ->
            if (tradeHistory == null) return@getTradeHistory

            CoroutineScope(Dispatchers.Main).launch {
                allTradeHistory = tradeHistory.toMutableList()
                applySortAndFilter()
                if (currentTab == PositionTab.HISTORY) positionsRecyclerView.swapAdapter(PositionsAdapter(displayedTradeHistory, tabIndex, currentSortOrder, currentTab, itemHeights, this@PositionsDashboardFragment), false)
            }
        }
    }

    /**
     * Sorts by value, highest first, with unparsable values counting as 0.0. A null value in o2
     * returns -1, which puts o1 first; a null value in o1 is compared as 0. Example: "5" against
     * "12.5" gives 12.5.compareTo(5.0) = 1, so "12.5" comes first.
     */
    class PositionValueComparator() : Comparator<HopperPosition> {
        override fun compare(o1: HopperPosition?, o2: HopperPosition?): Int {
            val v2 = o2?.value ?: return -1
            return (v2.toDoubleOrNull() ?: 0.0).compareTo((o1?.value ?: "0").toDoubleOrNull() ?: 0.0)
        }
    }

    /**
     * Sorts ascending by pair with String.compareTo, which is case-sensitive, so uppercase sorts
     * before lowercase. A null pair in o1 returns -1; a null pair in o2 is compared as the string
     * "0".
     */
    class PositionPairComparator() : Comparator<HopperPosition> {
        override fun compare(o1: HopperPosition?, o2: HopperPosition?): Int {
            return o1?.pair?.compareTo(o2?.pair ?: "0") ?: -1
        }
    }

    /**
     * Same ordering rule as PositionPairComparator, applied to short positions.
     */
    class ShortPositionPairComparator() : Comparator<HopperShortPosition> {
        override fun compare(o1: HopperShortPosition?, o2: HopperShortPosition?): Int {
            return o1?.pair?.compareTo(o2?.pair ?: "0") ?: -1
        }
    }

    /**
     * Same ordering rule as PositionPairComparator, applied to reserved positions.
     */
    class ReservedPairComparator() : Comparator<HopperReserved> {
        override fun compare(o1: HopperReserved?, o2: HopperReserved?): Int {
            return o1?.pair?.compareTo(o2?.pair ?: "0") ?: -1
        }
    }

    /**
     * Same rules as PositionValueComparator, applied to btcAmount.
     */
    class ReservedByValueComparator() : Comparator<HopperReserved> {
        override fun compare(o1: HopperReserved?, o2: HopperReserved?): Int {
            val v2 = o2?.btcAmount ?: return -1
            return (v2.toDoubleOrNull() ?: 0.0).compareTo((o1?.btcAmount ?: "0").toDoubleOrNull() ?: 0.0)
        }
    }

    /**
     * Same flow as loadOpenPositions, for open orders, except there is no sorting step: orders are
     * shown as returned.
     */
    fun loadOrders() {
        orders.clear()
        clearAdapter()
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
            PelmelixHopper.getAllOpenOrders(hopperId) { orderList, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isAdded || currentTab != PositionTab.ORDERS) return@launch

                    orders = orderList?.toMutableList() ?: mutableListOf()

                    positionsRecyclerView.swapAdapter(
                        PositionsAdapter(
                            orders,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        ), true
                    )
                    hideProgress()
                }
            }
        }
    }

    private fun loadOrdersBackground() {
        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
        PelmelixHopper.getAllOpenOrders(hopperId) { orderList, _ ->
            if (orderList == null) return@getAllOpenOrders

            // Orders are not re-sorted; the adapter is swapped while the orders tab is showing.
            CoroutineScope(Dispatchers.Main).launch {
                orders = orderList.toMutableList()
                if (currentTab == PositionTab.ORDERS) positionsRecyclerView.swapAdapter(PositionsAdapter(orders, tabIndex, currentSortOrder, currentTab, itemHeights, this@PositionsDashboardFragment), false)
            }
        }
    }

    /**
     * Loads the INFO outputs from the last month, requested sorted by entry date, newest first.
     * Unlike the other loaders, the callback checks only that the fragment is attached, not which
     * tab is current.
     */
    fun loadOutputs() {
        outputs.clear()
        clearAdapter()
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            val now = Date()
            val calendar = Calendar.getInstance()
            // Calendar.add with MONTH keeps the day of the month where it can, so the window is
            // one calendar month rather than a fixed number of days.
            calendar.add(Calendar.MONTH, -1)
            val oneMonthAgo = calendar.time

            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

            PelmelixHopper.getOutput(
                hopperId,
                oneMonthAgo,
                now,
                HopperSearchOptionsItemEntry.INFO,
                HopperSearchOptionsItemSortField.ENTRY_DATE,
                HopperSearchOptionsItemSortOrder.DESCENDING,
                1,
                20
            ) { outputList, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isAdded) return@launch

                    outputs = outputList?.toMutableList() ?: mutableListOf()

                    positionsRecyclerView.swapAdapter(
                        PositionsAdapter(
                            outputs,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        ), true
                    )
                    hideProgress()
                }
            }
        }
    }

    /**
     * The polling variant for outputs. It only replaces the stored list; no adapter is swapped
     * here.
     */
    private fun loadOutputsBackground() {
        val now = Date()
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH, -1)
        val oneMonthAgo = calendar.time

        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

        PelmelixHopper.getOutput(
            hopperId,
            oneMonthAgo,
            now,
            HopperSearchOptionsItemEntry.INFO,
            HopperSearchOptionsItemSortField.ENTRY_DATE,
            HopperSearchOptionsItemSortOrder.DESCENDING,
            1,
            20
        ) { outputList, _ ->
            if (outputList == null) return@getOutput

            CoroutineScope(Dispatchers.Main).launch {
                outputs = outputList.toMutableList()
            }
        }
    }

    // endregion

    // region sort and filter
    fun applySortAndFilter() {
        // Rebuilds the displayed list of currentTab from its all* list. The open, short and
        // reserved tabs can sort by value or result, by date or by pair, or filter by search;
        // trade history can only filter. Orders and outputs are not touched. A sort value with no
        // branch for the tab falls to else, which also writes the fallback back into
        // currentSortOrder.
        when (currentTab) {
            PositionTab.OPENPOSITIONS -> {
                when (currentSortOrder) {
                    OrderFilterType.PROFIT -> displayedOpenPositions =
                        allOpenPositions.sortedWith(PositionValueComparator()).toMutableList()

                    OrderFilterType.DATE -> {
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        displayedOpenPositions =
                            allOpenPositions.sortedWith(PositionTimeComparator()).toMutableList()
                    }

                    OrderFilterType.ALPHABETICAL -> {
                        displayedOpenPositions =
                            allOpenPositions.sortedWith(PositionPairComparator()).toMutableList()
                    }

                    OrderFilterType.SEARCH -> {
                        if (searchText == "") {
                            // An empty search shares the all* list itself rather than a copy, as
                            // noted at displayedOpenPositions.
                            displayedOpenPositions = allOpenPositions
                        } else {
                            val filteredList = allOpenPositions.filter { position ->
                                position.pair?.lowercase()?.contains(searchText.lowercase()) == true
                            }
                            displayedOpenPositions = filteredList.toMutableList()
                        }
                    }

                    else -> {
                        currentSortOrder = OrderFilterType.PROFIT
                        displayedOpenPositions =
                            allOpenPositions.sortedWith(PositionValueComparator()).toMutableList()
                    }
                }
            }

            PositionTab.HISTORY -> {
                when (currentSortOrder) {
                    OrderFilterType.SEARCH -> {
                        if (searchText == "") {
                            displayedTradeHistory = allTradeHistory
                        } else {
                            val filteredList = allTradeHistory.filter { history ->
                                history.pair?.lowercase()?.contains(searchText.lowercase()) == true
                            }
                            displayedTradeHistory = filteredList.toMutableList()
                        }
                    }

                    else -> {
                        displayedTradeHistory = allTradeHistory
                    }
                }
            }

            PositionTab.SHORTPOSITIONS -> {
                when (currentSortOrder) {
                    // RESULT sorts by the second value of computeShortProfit, the actual-profit
                    // percentage, and ACTUAL sorts by the first value, the used percentage,
                    // highest first in both cases. sortedByDescending calls the selector on every
                    // comparison, so live ticker prices are read many times per sort.
                    OrderFilterType.RESULT -> displayedShortPositions =
                        allShortPositions.sortedByDescending { computeShortProfit(it).second }
                            .toMutableList()

                    OrderFilterType.ACTUAL -> displayedShortPositions =
                        allShortPositions.sortedByDescending { computeShortProfit(it).first }
                            .toMutableList()

                    OrderFilterType.DATE -> {
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        displayedShortPositions = allShortPositions.sortedWith(ShortPositionTimeComparator()).toMutableList()
                    }

                    OrderFilterType.ALPHABETICAL -> {
                        displayedShortPositions = allShortPositions.sortedWith(ShortPositionPairComparator()).toMutableList()
                    }

                    OrderFilterType.SEARCH -> {
                        if (searchText == "") {
                            displayedShortPositions = allShortPositions
                        } else {
                            val filteredList = allShortPositions.filter { position ->
                                position.pair?.lowercase()?.contains(searchText.lowercase()) == true
                            }
                            displayedShortPositions = filteredList.toMutableList()
                        }
                    }

                    else -> {
                        // Shorts fall back to RESULT, not to PROFIT as the other tabs do.
                        currentSortOrder = OrderFilterType.RESULT
                        displayedShortPositions =
                            allShortPositions.sortedByDescending { computeShortProfit(it).second }
                                .toMutableList()
                    }
                }
            }

            PositionTab.RESERVEDPOSITIONS -> when (currentSortOrder) {
                OrderFilterType.PROFIT -> {
                    displayedReservedPositions =
                        allReservedPositions.sortedWith(ReservedByValueComparator()).toMutableList()
                }

                OrderFilterType.DATE -> {
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    displayedReservedPositions =
                        allReservedPositions.sortedWith(ReservedByTimeComparator()).toMutableList()
                }

                OrderFilterType.ALPHABETICAL -> {
                    displayedReservedPositions =
                        allReservedPositions.sortedWith(ReservedPairComparator()).toMutableList()
                }

                OrderFilterType.SEARCH -> {
                    if (searchText == "") {
                        displayedReservedPositions = allReservedPositions
                    } else {
                        val filteredList = allReservedPositions.filter { position ->
                            position.pair?.lowercase()?.contains(searchText.lowercase()) == true
                        }
                        displayedReservedPositions = filteredList.toMutableList()
                    }
                }

                else -> {
                    currentSortOrder = OrderFilterType.PROFIT
                    displayedReservedPositions =
                        allReservedPositions.sortedWith(ReservedByValueComparator())
                            .toMutableList()
                }
            }

            else -> {}
        }
    }

    /**
     * Sets the order, clears the search, then refetches by tabIndex with the progress overlay.
     * Orders ignore the order because they are never sorted. Index 4, or any value not listed,
     * refetches nothing.
     */
    fun changeSortOrder(order: OrderFilterType) {
        currentSortOrder = order
        resetSearch()

        when (tabIndex) {
            0 -> {
                loadOpenPositions()
            }

            1 -> {
                loadOrders()
            }

            2 -> {
                loadShortPositions()
            }

            3 -> {
                loadReservedPositions()
            }

            5 -> {
                loadTradeHistory()
            }
        }
    }

    /**
     * Valid indexes run from 0 to 9999, the size of itemHeights.
     */
    fun setItemHeight(
        index: Int,
        height: Int,
    ) {
        itemHeights[index] = height
    }
    // endregion

    // region refresh loops

    fun startActivityUpdates() {
        // Polls the latest bot activity every 1500 ms, starting immediately. When the app is not
        // in the foreground, the runnable returns without re-posting. That ends the loop while
        // activityScheduled stays true, so polling resumes only after stopActivityUpdates clears
        // the flag, as onPause does. BaseApplication.instance must be set, or the !! throws.
        if (activityScheduled) return

        activityScheduled = true

        activityRunnable = Runnable {
            if (!BaseApplication.instance!!.isInForeground()) {
                return@Runnable
            }
            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

            // With no hopper yet, the runnable tries again after the same delay without calling
            // the server.
            if (hopperId == "") {
                activityHandler.postDelayed(activityRunnable, 1500L)
                return@Runnable
            }

            val hopperType = HopperSession.accessor.instance.hopper?.botType

            // Copy-trading hoppers are not polled. They always show the idle state, stamped with
            // the current time.
            if (hopperType == HopperBotType.COPY_TRADING_HOPPER) {
                CoroutineScope(Dispatchers.IO).launch {
                    // withContext(Main) moves the header update to the main thread, and the views
                    // are written only while the fragment is attached.
                    withContext(Dispatchers.Main) {
                        if (isAdded) {
                            updateHopperState("idle", Date())
                        }
                    }
                }
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    getLastActivity()
                }
            }

            activityHandler.postDelayed(activityRunnable, 1500L)
        }

        activityHandler.post(activityRunnable)
    }

    fun startPositionUpdates() {
        if (positionScheduled) return
        positionScheduled = true

        // Every 3000 ms this polls only the list of the tab currently shown, through the
        // background loaders. Those loaders do not touch the progress views.
        positionRunnable = Runnable {
            val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""
            // Keeps retrying every 3000 ms until a hopper id exists. This loop has no foreground
            // check and runs until stopPositionUpdates is called.
            if (hopperId == "") {
                positionHandler.postDelayed(positionRunnable, 3000L)
                return@Runnable
            }

            when (currentTab) {
                PositionTab.OPENPOSITIONS -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadOpenPositionsBackground()
                    }
                }

                PositionTab.ORDERS -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadOrdersBackground()
                    }
                }

                PositionTab.SHORTPOSITIONS -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadShortPositionsBackground()
                    }
                }

                PositionTab.RESERVEDPOSITIONS -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadReservedPositionsBackground()
                    }
                }

                PositionTab.OUTPUT -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadOutputsBackground()
                    }
                }

                PositionTab.HISTORY -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadTradeHistoryBackground()
                    }
                }

                else -> {
                }
            }

            // The runnable is re-posted after every run, whatever the tab, including tabs that
            // have no loader.
            positionHandler.postDelayed(positionRunnable, 3000L)
        }

        positionHandler.post(positionRunnable)
    }
    // endregion

    // region adapter & list

    fun applySearch(text: String) {
        // Stores the text, rebuilds the displayed list, and swaps in a recycling adapter for the
        // open, history, short and reserved tabs. The text filters only when currentSortOrder is
        // SEARCH; with any other sort, it is stored and the list is sorted as usual. Example:
        // "eth" matches pairs containing "ETH" in any case.
        searchText = text
        applySortAndFilter()

        when (currentTab) {
            PositionTab.OPENPOSITIONS -> {
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedOpenPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ), true
                )
            }

            PositionTab.HISTORY -> {
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedTradeHistory,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ), true
                )
            }

            PositionTab.SHORTPOSITIONS -> {
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedShortPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ), true
                )
            }

            PositionTab.RESERVEDPOSITIONS -> {
                positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        displayedReservedPositions,
                        tabIndex,
                        currentSortOrder,
                        currentTab,
                        itemHeights,
                        this@PositionsDashboardFragment
                    ), true
                )
            }

            else -> {}
        }
    }

    /**
     * Sets tabIndex and clears the search, then sets currentTab and its default sort before
     * loading, so the loader's tab check sees the new tab. Orders keep whatever sort order was
     * current. Index 4, or any other unlisted value, updates tabIndex only; currentTab and the
     * list stay as they were.
     */
    fun selectTab(tabIndex: Int) {
        this.tabIndex = tabIndex
        resetSearch()

        when (tabIndex) {
            0 -> {
                currentTab = PositionTab.OPENPOSITIONS
                currentSortOrder = OrderFilterType.PROFIT
                loadOpenPositions()
            }

            1 -> {
                currentTab = PositionTab.ORDERS
                loadOrders()
            }

            2 -> {
                currentTab = PositionTab.SHORTPOSITIONS
                currentSortOrder = OrderFilterType.RESULT
                loadShortPositions()
            }

            3 -> {
                currentTab = PositionTab.RESERVEDPOSITIONS
                currentSortOrder = OrderFilterType.PROFIT
                loadReservedPositions()
            }

            5 -> {
                currentTab = PositionTab.HISTORY
                currentSortOrder = OrderFilterType.SEARCH
                loadTradeHistory()
            }
        }
    }

    /**
     * Refetches the tab being shown. Because it goes through selectTab, the search text and sort
     * order are reset too.
     */
    fun reloadCurrentTab() {
        selectTab(tabIndex)
    }

    fun resetSearch() {
        searchText = ""
        FragmentHelper.clear(this)
    }

    /**
     * Empties the list that the current adapter exposes as data and redraws, so old rows disappear
     * before a reload. The adapter must be a non-null PositionsAdapter whose data is a
     * MutableList, or the casts throw; setupRecyclerView installs one in onCreateView.
     */
    fun clearAdapter() {
        ((positionsRecyclerView.adapter as PositionsAdapter).data as MutableList<*>).clear()
        (positionsRecyclerView.adapter as PositionsAdapter).notifyDataSetChanged()
    }
    // endregion

    // region ui state

    fun hideProgress() {
        // The overlay is disabled when hidden and enabled when shown. Each full loader pairs its
        // showProgress with a hideProgress in its callback.
        progressBar.visibility = View.GONE
        progressBarBackgroundView.visibility = View.GONE
        progressBarBackgroundView.isEnabled = false
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
        progressBarBackgroundView.visibility = View.VISIBLE
        progressBarBackgroundView.isEnabled = true
    }

    /**
     * Takes the first activity returned as the latest; a null or empty list leaves the header
     * unchanged. The date is parsed with the device locale. SimpleDateFormat.parse with a
     * ParsePosition returns null instead of throwing, so a missing or unparsable date is shown as
     * the current time.
     */
    private fun getLastActivity() {
        val hopperId = HopperSession.accessor.instance.hopper?.id ?: ""

        PelmelixHopper.getActivity(hopperId) { hopperActivities, _ ->
            if (hopperActivities.isNullOrEmpty()) return@getActivity

            val lastActivity: unnamed.HopperActivity = hopperActivities[0]
            val date = lastActivity.date ?: ""
            val state = lastActivity.state ?: ""
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val localDate = formatter.parse(date, ParsePosition(0))

            CoroutineScope(Dispatchers.Main).launch {
                if (isAdded) {
                    updateHopperState(state, localDate ?: Date())
                }
            }
        }
    }

    /**
     * Writes the date in the device time zone, then sets the title, description and two icons for
     * the state. A hopper whose enabled is 0 always shows the disabled look, whatever the state.
     * Several states share an icon: buy reuses the trailing-stop-buy icon, and sell and the short
     * states use the shorts icon. Idle and the disabled look clear the updating-assets icon.
     */
    fun updateHopperState(
        state: String,
        date: Date,
    ) {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        formatter.timeZone = TimeZone.getDefault()
        val formattedDate = formatter.format(date)

        hopperStateDate.text = formattedDate

        val enabled = HopperSession.accessor.instance.hopper?.enabled
        // enabled must be non-null and exactly 0. Null or any other number falls through to the
        // state mapping.
        if (enabled != null && enabled == 0) {
            hopperStateTitle.text = context?.getString(R.string.bot_disabled)
            hopperStateDescription.text = ""
            hopperStateIcon.setBackgroundResource(R.drawable.hopper_activity_no_activity_icon)
            hopperUpdatingAssetsIcon.setImageResource(R.drawable.empty_image_background)
            return
        }

        // States are matched as exact, case-sensitive strings; any other string falls to the else
        // branch.
        when (state) {
            "trailing_stop_buy" -> {
                hopperStateTitle.text = context?.getString(R.string.trailing_stop_buy)
                hopperStateDescription.text = "${context?.getString(R.string.check_all_tsb)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_trailing_stop_buy_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "signal" -> {
                hopperStateTitle.text = context?.getString(R.string.signal)
                hopperStateDescription.text = "${context?.getString(R.string.recv_signal)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_recieve_signal_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "findtarget" -> {
                hopperStateTitle.text = context?.getString(R.string.search_targets)
                hopperStateDescription.text = "${context?.getString(R.string.check_buy_and_sell)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_searching_target_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "balances" -> {
                hopperStateTitle.text = context?.getString(R.string.balances)
                hopperStateDescription.text = "${context?.getString(R.string.bot_idle)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_balance_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "idle" -> {
                hopperStateTitle.text = context?.getString(R.string.no_act)
                hopperStateDescription.text = "${context?.getString(R.string.bot_idle)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.hopper_activity_no_activity_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.empty_image_background)
            }

            "buy" -> {
                hopperStateTitle.text = context?.getString(R.string.buy)
                hopperStateDescription.text = "${context?.getString(R.string.exec_buy_order)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_trailing_stop_buy_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "sell" -> {
                hopperStateTitle.text = context?.getString(R.string.sell)
                hopperStateDescription.text = "${context?.getString(R.string.exec_sell_order)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_shorts_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "autosync" -> {
                // autosync uses the idle title and description, but keeps its own icon and shows
                // the updating-assets icon.
                hopperStateTitle.text = context?.getString(R.string.no_act)
                hopperStateDescription.text = "${context?.getString(R.string.bot_idle)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_auto_sync_assets_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "checkpositions" -> {
                hopperStateTitle.text = context?.getString(R.string.positions)
                hopperStateDescription.text = "${context?.getString(R.string.check_all_pos)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_state_positions_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "openshort" -> {
                hopperStateTitle.text = context?.getString(R.string._short)
                hopperStateDescription.text = "${context?.getString(R.string.open_short_pos)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_shorts_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "closeshort" -> {
                hopperStateTitle.text = context?.getString(R.string._short)
                hopperStateDescription.text = "${context?.getString(R.string.close_short_pos)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_shorts_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "checkorders" -> {
                hopperStateTitle.text = context?.getString(R.string.orders)
                hopperStateDescription.text = "${context?.getString(R.string.check_all_orders)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_check_orders_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "dust" -> {
                hopperStateTitle.text = context?.getString(R.string.dust)
                hopperStateDescription.text = "${context?.getString(R.string.converting_dust)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_converting_dust_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "walletscubber" -> {
                hopperStateTitle.text = context?.getString(R.string.wallet_scrub)
                hopperStateDescription.text = "${context?.getString(R.string.check_scrub)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_hopper_scrubber_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "cleanup" -> {
                hopperStateTitle.text = context?.getString(R.string.cleanup)
                hopperStateDescription.text = "${context?.getString(R.string.cleanup_trade)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_cleanup_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "stats" -> {
                hopperStateTitle.text = context?.getString(R.string.stast)
                hopperStateDescription.text = "${context?.getString(R.string.saving_stat_hist)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_saving_stats_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "checktriggers" -> {
                hopperStateTitle.text = context?.getString(R.string.triggers)
                hopperStateDescription.text = "${context?.getString(R.string.check_all_trig)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_triggers_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "checkshorts" -> {
                hopperStateTitle.text = context?.getString(R.string.shorts)
                hopperStateDescription.text = "${context?.getString(R.string.check_all_shorts)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_shorts_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            "cancelorder" -> {
                hopperStateTitle.text = context?.getString(R.string.cancel_order)
                hopperStateDescription.text = "${context?.getString(R.string.canceling_order)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_cancel_order_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }

            // Unknown states are shown like "stats"
            else -> {
                hopperStateTitle.text = context?.getString(R.string.stast)
                hopperStateDescription.text = "${context?.getString(R.string.saving_stat_hist)}..."
                hopperStateIcon.setBackgroundResource(R.drawable.ic_hopper_activity_saving_stats_icon)
                hopperUpdatingAssetsIcon.setImageResource(R.drawable.ic_hopper_activity_updating_assets_icon)
            }
        }
    }

    /**
     * Shows the session hopper's errorMessage as a long toast; a null or empty message shows
     * nothing. When activity is null, requireActivity is used, and it throws IllegalStateException
     * if the fragment is detached.
     */
    fun showErrorMessage() {
        val hopperError = HopperSession.accessor.instance.hopper?.errorMessage ?: ""
        if (hopperError != "") {
            Toast.makeText(activity ?: requireActivity(), hopperError, Toast.LENGTH_LONG).show()
        }
    }
    // endregion

    // Returns the used and the actual profit percentage of a short position, rounded to two decimals
    fun computeShortProfit(position: HopperShortPosition?): Pair<Double, Double> {
        // Worked example with startRate 100, rate 110 and price 105. buyProfit = 5 + 105 = 110 and
        // progress = 105 - 10 = 95. used = 100 - (110 / 95 * 100) = -15.79, which is flipped to
        // 15.79. actual = (110 - 105) / 105 * 100 = 4.76, so the result is (15.79, 4.76). A
        // non-numeric startRate or rate throws NumberFormatException.
        val startRate = (position?.startRate ?: "0").toDouble()
        val rate = (position?.rate ?: "0").toDouble()

        val price = TickerStore.instance.getPrice("buy", position?.pair ?: "")

        // Algebraically this equals rate; floating-point rounding may leave a tiny difference.
        val buyProfit = (rate - price) + price
        val progress = (price - (rate - startRate))

        var percentageProfitUsed = 0.0
        // A progress of exactly 0 skips the division and leaves used at 0.
        if (progress != 0.0) {
            percentageProfitUsed = 100.0 - ((buyProfit / progress) * 100.0)
        }
        // The sign of the used value is inverted: negatives become positive and positives become
        // negative, while zero stays zero.
        if (percentageProfitUsed < 0.0) {
            percentageProfitUsed = abs(percentageProfitUsed)
        } else if (percentageProfitUsed > 0.0) {
            percentageProfitUsed = -1 * abs(percentageProfitUsed)
        }

        // A price of 0 divides by zero. With a non-zero rate the result is infinite, which
        // roundToLong clamps to the Long range. With a rate of 0 the result is NaN, on which
        // roundToLong throws IllegalArgumentException.
        val temp = ((rate - price) / price * 100.0)

        // Both values are rounded to two decimals, with ties going toward positive infinity. For
        // example, 2.125 becomes 2.13 and -2.125 becomes -2.12.
        percentageProfitUsed = (percentageProfitUsed * 100.0).roundToLong() / 100.0
        val percentageActualProfit = ((temp) * 100.0).roundToLong() / 100.0

        return Pair(percentageProfitUsed, percentageActualProfit)
    }

    /**
     * Redraws the header and re-sorts. It then swaps in a non-recycling adapter on the open and
     * short tabs; on any other tab it only redraws the existing adapter's rows.
     */
    class AdapterSwapLambda(private val fragment: PositionsDashboardFragment) {
        operator fun invoke() {
            fragment.updateBalanceText()
            fragment.applySortAndFilter()
            if (fragment.currentTab == PositionTab.OPENPOSITIONS)
            {
                fragment.positionsRecyclerView.swapAdapter(PositionsAdapter( fragment.displayedOpenPositions,  fragment.tabIndex,fragment.currentSortOrder,fragment.currentTab, fragment.itemHeights, fragment), false)
            }
            else if (fragment.currentTab == PositionTab.SHORTPOSITIONS) {
                fragment.positionsRecyclerView.swapAdapter(PositionsAdapter( fragment.displayedShortPositions,  fragment.tabIndex,fragment.currentSortOrder,fragment.currentTab, fragment.itemHeights, fragment), false)
            }
            else { fragment.positionsRecyclerView.adapter?.notifyDataSetChanged()}
        }
    }
    /**
     * Invoking this runs reloadCurrentTab on the fragment it was built with.
     */
    class FirstLoadLambda(private val fragment: PositionsDashboardFragment) {
        operator fun invoke() = fragment.reloadCurrentTab()

    }
    /**
     * Ignores the hopper it receives. On success it redraws the header from the session and
     * reloads the current tab; on error it does nothing.
     */
    class PortalCallbackLambda(private val fragment: PositionsDashboardFragment) : (Hopper? , HopperAPIError?) -> Unit {
        override fun invoke(hopper: Hopper?, e: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (e == null)
                {
                    fragment.updateBalanceText()
                    fragment.selectTab(fragment.tabIndex)
                }
            }
        }
    }
    /**
     * On success, shows the received hopper's name in the header; an error leaves the name as it
     * was.
     */
    class TitleCallbackLambda(private val fragment: PositionsDashboardFragment): (Hopper?, HopperAPIError?) -> Unit {
        override fun invoke (hopper: Hopper?, e: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (e == null) {
                    // Order matters: the full forms go first. If "amp;" were replaced first,
                    // "&amp;" would become "&&".
                    val name = (hopper?.name ?: "").replace("&;amp","&").replace("&amp;","&").replace("amp;","&")
                    // Long names are cut to 25 characters
                    if (name.length > 25) {
                        // A 30-character name shows its first 25 characters plus two dots, 27
                        // characters in all; a 25-character name is shown whole.
                        fragment.hopperNameText.text = "${name.take(25)}.."
                    }
                    else {
                        fragment.hopperNameText.text = name
                    }
                }
            }
        }
    }
    /**
     * Re-enables both the hopper menu button and the outputs button, but only when
     * HopperSession.instance.activity is non-null; otherwise both stay disabled. The activity's
     * class name is logged.
     */
    class CurrentActivityLambda(private val fragment: PositionsDashboardFragment) {
        operator fun invoke() {
            if (HopperSession.instance.activity != null)
            {

                Log.i("currentActivityType", HopperSession.instance.activity!!::class.qualifiedName ?: "")
                fragment.openTopMenuButton.isEnabled = true
                fragment.hopperActivityButton.isEnabled = true
            }
        }

    }
    /**
     * A dialog callback that ignores its result.
     */
    object NoOpLambda : (DialogResult) -> Unit {
        override fun invoke(result: DialogResult) { }
    }
    /**
     * Refreshes the session config, then runs the same steps as choosing a hopper.
     */
    class ResetAndReloadLambda(private val fragment: PositionsDashboardFragment): () -> Unit {
        override operator fun invoke() = reload()
        private fun reload() {
            HopperSession.instance.fetchConfig()
            fragment.onHopperSelected()
        }
    }
    /**
     * Requests the portal exchange pair maps, which PortalMapsCallback then stores.
     */
    class FetchPortalMapsLambda {
        operator fun invoke() = PelmelixExchange.getPortalExchangePairMaps(PortalMapsCallback)
    }
    /**
     * On success, replaces TickerStore's pair aliases and portal pair maps, using empty maps for
     * any null part. On error it only prints the error and keeps the old maps.
     */
    object PortalMapsCallback : (CHPortalMaps?, HopperAPIError?) -> Unit {
        override fun invoke(maps : CHPortalMaps?, e: HopperAPIError?) {
            if (e != null) {
                print(e.toString())
            }
            else {
                TickerStore.instance.pairAliases = maps?.exchangeKeys ?: mapOf<String,String>()
                TickerStore.instance.portalPairs = maps?.marketMapping ?: mapOf<String,Map<String,CHPairName>>()
            }

        }
    }

    // Newest first; trades without a date count as 2099-01-01
    class TradeHistoryDateComparator<T> : Comparator<HopperTradeHistory> {
        override fun compare(o1: HopperTradeHistory, o2: HopperTradeHistory): Int{
            // The arguments are read crosswise, o2's date first, so compareValues yields the
            // reversed order. Both dates use the UTC zone, so the zone does not change the order.
            // A date in any other format throws DateTimeParseException.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

            val dateString1 = o2.date ?: "2099-01-01 00:00:00"
            val localDateTime1 = LocalDateTime.parse(dateString1, formatter)
            val date1 = Date.from(localDateTime1.atZone(ZoneId.of("UTC")).toInstant())

            val dateString2 = o1.date ?: "2099-01-01 00:00:00"
            val localDateTime2 = LocalDateTime.parse(dateString2, formatter)
            val date2 = Date.from(localDateTime2.atZone(ZoneId.of("UTC")).toInstant())

            return compareValues(date1, date2)
        }

    }
}
