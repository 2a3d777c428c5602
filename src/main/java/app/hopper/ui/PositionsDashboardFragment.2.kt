package app.hopper.ui

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import app.positions.PositionsAdapter
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.welcome_screen.OnboardingWelcomeScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tutorial.TutorialManager
import unnamed.Hopper
import unnamed.HopperOrder
import unnamed.HopperPosition
import kotlin.math.ceil
import kotlin.math.floor

class PositionsDashboardFragment : Fragment() {

    // ─── Core State Fields ────────────────────────────────────────────────────
    private lateinit var rootView: View
    private lateinit var noPositionsText: TextView
    private lateinit var positionsRecyclerView: RecyclerView

    private var allOpenPositions: MutableList<HopperPosition> = mutableListOf()
    private var displayedOpenPositions: MutableList<HopperPosition> = mutableListOf()

    private var orders: MutableList<HopperOrder> = mutableListOf()

    private var allTradeHistory: MutableList<HopperTradeHistory> = mutableListOf()
    private var displayedTradeHistory: MutableList<HopperTradeHistory> = mutableListOf()

    private var tabIndex: Int = 0
    /**
     * After calculateCurrentPage this holds the rows-per-viewport count, which every adapter
     * receives.
     */
    private var currentTab: Int = 0
    private var fetchion: Int = 100
    private var fetchLimit: Int = 100

    private var _argumentLoaded: Boolean = false

    // ─── Sort State ───────────────────────────────────────────────────────────
    private var currentSortOrder: SortOrder = SortOrder.DATE_DESC

    // item heights differ per screen type
    private var itemHeights: Int = 0

    // ─── Tab Nav Bar State ─────────────────────────────────────────────────
    private var selectedTab = "Open"  // "Open", "Orders", "Trade History"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            _argumentLoaded = true
            lifesaver(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        rootView = inflater.inflate(R.layout.fragment_dashboard_positions, container, false)

        noPositionsText = rootView.findViewById(R.id.noPositionsText)
        positionsRecyclerView = rootView.findViewById(R.id.positionsRecyclerView)

        setupPositionsRecyclerView()

        return rootView
    }



    companion object {
        @JvmStatic
        fun newInstance() =
            PositionsDashboardFragment().apply {
                // The bundle is empty but non-null, and onCreate starts loading only when
                // arguments exist, so without it nothing would be fetched.
                arguments = Bundle().apply {
                }
            }
    }

    // ─── Lifecycle and Initialization ────────────────────────────────────────────

    

    fun lifesaver(arguments: Bundle) {
        // Any exception stops the remaining steps, including the fetch, and is only recorded.
        // calculateFetchSize must run before calculateCurrentPage, which rewrites the fetchLimit
        // it leaves.
        try {
            checkIfOrderArguments(arguments)
            calculateFetchSize()
            calculateCurrentPage()
            fetchPositionsShowProgress()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun checkIfOrderArguments(arguments: Bundle) {
        // Only a "results" modeType lets the filter be read. With the empty bundle from
        // newInstance, this switch is skipped and tabIndex and itemHeights stay 0.
        if ((arguments.getString("modeType") ?: "") == "results") _argumentLoaded = false

        if (!_argumentLoaded) {
            when (arguments.getString("filter")) {
                "openOrders" -> {
                    selectedTab = "Orders"
                    tabIndex = 1
                    itemHeights = 140
                }

                "tradeHistory" -> {
                    selectedTab = "Trade History"
                    tabIndex = 2
                    itemHeights = 95
                }

                else -> {
                    selectedTab = "Open"
                    tabIndex = 0
                    itemHeights = 95
                }
            }
        }
    }

    // ─── UI Setup Methods ───────────────────────────────────────────────────────

    private fun setupPositionsRecyclerView() {
        positionsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Each load swaps in a whole new adapter, and item animations are switched off for these
        // swaps.
        positionsRecyclerView.itemAnimator = null
        positionsRecyclerView.setItemViewCacheSize(20)
    }

    // ─── UI Update Methods ───────────────────────────────────────────────────────

    private fun updateBalanceText() {
    }


    private fun updateExchangeAndRegisterHopper() {
    }

    private fun showErrorMessage() {
        if (MarketUtils.marketsUSDT.isEmpty()) {
            val error = ErrorDialogFragment()
            error.show(requireActivity().supportFragmentManager, "ErrorDialog")
            return
        }
    }

    private fun hideProgress() {
        LoaderManager.Companion.getInstance().dismissLoader()
    }

    // ─── Data Fetching Methods ──────────────────────────────────────────────────

    private fun calculateFetchSize() {
        // At density 2.75 on a 2400 px screen, one row is 261 px, the header 506 px and the body
        // 1894 px, so 7 rows fit.
        val metrics = HopperSession.accessor.displayMetrics
        val density = metrics.density
        val dp16 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, metrics
        )
        val dp168 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 168f, metrics
        )
        // This uses the same 95 as the open-position and trade-history itemHeights; the 140 used
        // for orders is not taken into account here.
        val cellPx = (95 * density).toInt()
        val headerTotal = dp16 + dp168
        val bodyPx = metrics.heightPixels - headerTotal
        val rowsPerViewport = floor(bodyPx / cellPx.toDouble()).toInt()
        // At least 6 rows are used, also when the header is taller than the screen and bodyPx goes
        // negative.
        fetchLimit = maxOf(rowsPerViewport, 6)
    }

    private fun calculateCurrentPage() {
        try {
            // Each call multiplies fetchLimit by 6 again, so this must run once. With 7 rows this
            // gives fetchLimit 42, fetchion 1 and currentTab 7; with 20 rows it gives 120 and 2.
            val rows = fetchLimit
            fetchLimit = rows * 6
            fetchion = ceil(fetchLimit / 100f).toInt()
            currentTab = rows
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun fetchPositionsShowProgress() {
        fetchAllPositions()
    }

    private fun fetchAllPositions() {
        LoaderManager.Companion.getInstance().showLoader()
        // First fetch hoppers
        HopperSession.accessor.fetchHoppers(callback = HoppersCallback(this))
    }

    private fun loadOpenPositions() {
        LoaderManager.Companion.getInstance().showLoader()
    }

    // ─── Filter and Sort Methods ─────────────────────────────────────────────────

    private fun applySortAndFilter() {
    }

    // ─── Callback Classes ─────────────────────────────────────────────────────────

    internal class HoppersCallback(private val fragment: PositionsDashboardFragment) : (List<Hopper>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<Hopper>?, e: HopperAPIError?) {
            fragment.onHoppersLoaded(resp, e)
        }
    }

    private fun onHoppersLoaded(resp: List<Hopper>?, e: HopperAPIError?) {
        // Handling runs on the main thread, since it shows dialogs, starts activities and touches
        // views.
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                LoaderManager.Companion.getInstance().dismissLoader()
                println(e)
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
                // Hoppers without a name or exchange, and market-maker hoppers, are left out. If
                // none remain the user is sent to onboarding, the same as for an empty response.
                val hoppers = resp.filter { h -> h.getName() != null && h.getExchange() != null && h.getBotType() != HopperBotType.MARKET_MAKER_HOPPER }
                // The session keeps the full response in hoppers and only the filtered list in
                // hopperCache.
                HopperSession.accessor.hoppers = resp.toMutableList()
                HopperSession.accessor.hopperCache = hoppers
                if (hoppers.isEmpty()) {
                    LoaderManager.Companion.getInstance().dismissLoader()
                    // startActivity needs the fragment to be attached, hence the isAdded check.
                    if (isAdded) startActivity(Intent(context ?: requireContext(), OnboardingWelcomeScreen::class.java))
                } else {
                    LoaderManager.Companion.getInstance().dismissLoader()
                    if (isAdded) {
                        if (MarketUtils.getSelectedPair() == "") {
                            // Every hopper with setDefault "1" is visited, so the last one wins. A
                            // default hopper with a null id stores an empty pair, and the check
                            // below then replaces it with the first hopper.
                            hoppers.forEach { h -> if (h.getSetDefault() == "1") {
                                MarketUtils.setSelectedPair(h.id ?: "")
                                HopperSession.accessor.hopper = h
                            } }
                            if (MarketUtils.getSelectedPair() == "") HopperSession.accessor.hopper = hoppers.first()
                        } else {
                            var f = false
                            hoppers.forEach { h -> if (h.id == MarketUtils.getSelectedPair()) { f = true; HopperSession.accessor.hopper = h } }
                            // The fallback to the first hopper leaves the selected pair unchanged.
                            if (!f) HopperSession.accessor.hopper = hoppers.first()
                        }
                        HopperSession.accessor.fetchConfig()
                        updateBalanceText()
                        loadOpenPositions()
                        updateExchangeAndRegisterHopper()
                        showErrorMessage()
                        if (HopperSession.accessor.isWalletReady()) {
                            // The wallet-ready flag is cleared right away, so the tour runs once
                            // per flag. The hopper-created tour applies only when exactly one
                            // hopper is left after filtering.
                            HopperSession.accessor.setWalletReady(false)
                            if (hoppers.size == 1) TutorialManager.Companion.getInstance().showHopperCreatedTour(context ?: requireContext())
                            else TutorialManager.Companion.getInstance().showDashboardTutorials(context ?: requireContext())
                        } else {
                            TutorialManager.Companion.getInstance().showDashboardTutorials(context ?: requireContext())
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
     * Holds a strong reference to the fragment until the request calls back.
     */
    internal class PositionsCallback(private val fragment: PositionsDashboardFragment) : (List<HopperPosition>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<HopperPosition>?, e: HopperAPIError?) {
            fragment.onPositionsLoaded(resp, e)
        }
    }

    private fun onPositionsLoaded(resp: List<HopperPosition>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                println(e)
            } else {
                // Both lists start as separate copies of the response, and a null response counts
                // as empty.
                displayedOpenPositions = (resp ?: emptyList()).toMutableList()
                allOpenPositions = (resp ?: emptyList()).toMutableList()
                HopperSession.accessor.openPositionCount = displayedOpenPositions.size
                val countTv = rootView.findViewById<TextView>(R.id.positionCountText)
                // Fills the "#" placeholder in the label's current text with the count.
                countTv.text = countTv.text.toString().replace("#", displayedOpenPositions.size.toString())
                if (displayedOpenPositions.isEmpty()) {
                    noPositionsText.isVisible = true
                    noPositionsText.text = "No open positions"
                } else {
                    noPositionsText.isVisible = false
                }
                applySortAndFilter()
                // Passing true removes and recycles the old adapter's views instead of handing
                // them to the new one.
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
            // The loader is dismissed on error too. The error path keeps the previous list and
            // empty-state text.
            hideProgress()
        }
    }

    internal class OrdersCallback(private val fragment: PositionsDashboardFragment) : (List<HopperOrder>?, HopperAPIError?) -> Unit {
        override fun invoke(resp: List<HopperOrder>?, e: HopperAPIError?) {
            fragment.onOrdersLoaded(resp, e)
        }
    }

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

    private fun onTradeHistoryLoaded(resp: List<HopperTradeHistory>?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                println(e)
            } else {
                allTradeHistory = (resp ?: emptyList()).toMutableList()
                displayedTradeHistory = (resp ?: emptyList()).toMutableList()
                // Only the displayed list is sorted by date; allTradeHistory keeps the response
                // order.
                displayedTradeHistory.sortWith(TradeHistoryDateComparator())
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

    }
