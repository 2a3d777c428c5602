/*
 * A full-screen dialog that lists the user's hoppers and simulator hoppers in two tabs, with
 * filtering, search and a way into the create-hopper flow. On each resume it first may replace the
 * session hopper with a cached default. It then binds views and listeners and reloads hoppers and
 * exchanges from the API. The hopper response is split by paperTrading into the two tab lists, and
 * each list is partitioned by enabled. getVisibleHoppers then picks one list for the adapter based
 * on mode and filter. mode, filter and searchText are shared state read by every refresh, so
 * changing a tab, filter or search ends in refreshLists rebuilding the adapter.
 */
package app.selecthopper

import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.create_hopper.hopper_name.CreateHopperHopperNameActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import dialog.DialogType
import app.filter.HopperFilter
import app.hopper.selection.HopperListAdapter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.progress.CallbackGate
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import unnamed.Exchange
import unnamed.Hopper

/**
 * Full-screen dialog for choosing the active hopper. Each resume re-reads the session, rebinds
 * views and reloads hoppers and exchanges from the API. A dialog the system recreates has no
 * callback, so it closes itself.
 */
class SelectHopperDialogFragment(
    var callback: () -> Unit = {}
)  : DialogFragment() {

    // 0 = your hoppers tab, 1 = simulators tab
    var mode = 0

    lateinit var rootView: View
    lateinit var hoppersAndSimulatorsView: LinearLayout
    lateinit var lineLinearLayout: LinearLayout

    lateinit var yourHoppersButton: ConstraintLayout
    lateinit var simulatorsButton: ConstraintLayout

    lateinit var yourHoppersText: TextView
    lateinit var simulatorsText: TextView

    lateinit var yourHoppersLine: CardView
    lateinit var simulatorsLine: CardView

    lateinit var recycler: RecyclerView

    lateinit var backButton: ConstraintLayout

    lateinit var createHopperButton: CardView
    lateinit var createHopperText: TextView
    lateinit var hopperName: TextView

    lateinit var regularFont: Typeface
    lateinit var boldFont: Typeface

    var filter = HopperFilter.ALL
    var searchText = ""
    val filteredHoppers = mutableListOf<Hopper>()

    lateinit var simulatorHoppers: MutableList<Hopper>
    lateinit var allHoppers: MutableList<Hopper>

    lateinit var enabledHoppers: MutableList<Hopper>
    lateinit var disabledHoppers: MutableList<Hopper>

    lateinit var originalAllHoppers: MutableList<Hopper>
    lateinit var originalSimulatorHoppers: MutableList<Hopper>
    lateinit var exchanges: MutableList<Exchange>

    var loadTracker = CallbackGate()

    // setStyle runs before the dialog is built from the theme. When savedInstanceState is present
    // the instance has been recreated, so it is dismissed at once.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogTheme)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =  inflater.inflate(R.layout.fragment_select_hopper_screen, container, false)
        return rootView
    }

    // The order matters. selectDefaultHopper runs first so that bindViews shows the replacement
    // hopper's name. bindViews must come before bindClickListeners because the listeners attach to
    // the lateinit views it assigns. loadHoppers comes last because its results write into those
    // views.
    override fun onResume() {
        super.onResume()


        selectDefaultHopper()

        bindViews()
        bindClickListeners()

        loadHoppers()
    }


    // The dialog window exists by this point, so requireDialog does not throw and the enter and
    // exit animation style can be set on it.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val window = requireDialog().window
        window?.setWindowAnimations(R.style.DialogAnimation)
    }

    fun bindClickListeners() {

        yourHoppersButton.setOnClickListener { onYourHoppersClick(it) }
        simulatorsButton.setOnClickListener { onSimulatorsClick(it) }

        backButton.setOnClickListener { onBackClick(it) }
        hopperName.setOnClickListener {  onHopperNameClick(it) }

        createHopperButton.setOnClickListener { onCreateHopperClick(it) }
    }

    // The isAdded guard stops a click that arrives after detachment from starting an activity with
    // a null context.
    private fun onCreateHopperClick(view: View) {
        if (isAdded) {
            AnalyticsTracker.instance.logEvent("create_new_hopper_selected", null)


            // dryRun is reset before the create-hopper wizard starts. REORDER_TO_FRONT brings an
            // existing name screen forward instead of stacking a new one.
            TradingBotConfig.instance.dryRun = false
            val intent = Intent(activity, CreateHopperHopperNameActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)

        }

    }

    // The selected name only closes the dialog while the session holds a hopper. This way the user
    // cannot leave with nothing selected.
    private fun onHopperNameClick(view: View) {
        if (isAdded && HopperSession.instance.hopper != null) {

            dismiss()
        }
    }

    private fun onSimulatorsClick(view: View) {
        if (isAdded) {
            showSimulators()
        }
    }

    // The back button has the same rule as the name: it does nothing until the session has a
    // hopper.
    private fun onBackClick(view: View) {
        if (isAdded && HopperSession.instance.hopper != null) {

            dismiss()
        }
    }

    private fun onYourHoppersClick(view: View) {
        if (isAdded) {
            showYourHoppers()
        }
    }

    // The result is always the same filteredHoppers object, cleared and refilled on each call, so
    // an earlier result changes with it. ALL uses the unsearched original list, ENABLED and
    // DISABLED use the partitions from refreshLists, and any other filter (such as SEARCH) uses
    // allHoppers or simulatorHoppers as updateFilteredHoppers leaves them. For example, with
    // SEARCH, search "bt" and hoppers "BTC Bot" and "eth", mode 0 yields only "BTC Bot".
    fun getVisibleHoppers(): MutableList<Hopper> {

        if (!isAdded) {
            // When the fragment is detached, an empty list is returned without touching any
            // lateinit list.
            filteredHoppers.clear()
            return filteredHoppers
        }

        return if (mode == 0) {

            when {
                this.filter == HopperFilter.ALL -> {
                    filteredHoppers.clear()

                    updateFilteredHoppers()

                    for (item in originalAllHoppers) {
                        filteredHoppers.add(item)
                    }
                }
                this.filter == HopperFilter.ENABLED -> {
                    filteredHoppers.clear()
                    updateFilteredHoppers()

                    for (item in enabledHoppers) {
                        filteredHoppers.add(item)
                    }
                }
                this.filter == HopperFilter.DISABLED -> {
                    filteredHoppers.clear()
                    updateFilteredHoppers()

                    for (item in disabledHoppers) {
                        filteredHoppers.add(item)
                    }
                }
                else -> {
                    filteredHoppers.clear()
                    updateFilteredHoppers()

                    for (item in allHoppers) {
                        filteredHoppers.add(item)
                    }
                }
            }

            filteredHoppers

        } else {
            // The simulator tab mirrors the branch above, but its ALL and search cases read the
            // simulator lists.
            when {
                this.filter == HopperFilter.ALL -> {
                    filteredHoppers.clear()

                    updateFilteredHoppers()

                    for (item in originalSimulatorHoppers) {
                        filteredHoppers.add(item)
                    }
                }
                this.filter == HopperFilter.ENABLED -> {
                    filteredHoppers.clear()
                    updateFilteredHoppers()

                    for (item in enabledHoppers) {
                        filteredHoppers.add(item)
                    }
                }
                this.filter == HopperFilter.DISABLED -> {
                    filteredHoppers.clear()
                    updateFilteredHoppers()

                    for (item in disabledHoppers) {
                        filteredHoppers.add(item)
                    }
                }
                else -> {
                    filteredHoppers.clear()
                    updateFilteredHoppers()

                    for (item in simulatorHoppers) {
                        filteredHoppers.add(item)
                    }
                }
            }

            filteredHoppers
        }
    }

    // The views are looked up again on every resume. The session's list and an empty exchange list
    // then stand in until loadHoppers replaces them.
    fun bindViews() {
        recycler = rootView.findViewById(R.id.cyvaToRecyclerView)

        yourHoppersButton = rootView.findViewById(R.id.yourHoppersButton)
        simulatorsButton = rootView.findViewById(R.id.simulatorsButton)

        yourHoppersText = rootView.findViewById(R.id.yourHoppersText)
        simulatorsText = rootView.findViewById(R.id.simulatorsText)

        yourHoppersLine = rootView.findViewById(R.id.yourHoppersLine)
        simulatorsLine = rootView.findViewById(R.id.simulatorsLine)

        backButton = rootView.findViewById(R.id.cyvaToBackButton)

        createHopperButton = rootView.findViewById(R.id.cyvaToCreateHopperButton)
        createHopperText = rootView.findViewById(R.id.cyvaToCreateHopperButtonText)
        hopperName = rootView.findViewById(R.id.selectedHopperName)

        if (isAdded) {

            createHopperText.text = "+ " + context?.getString(R.string.add_new_hopper)

            // The !! throws if a font resource cannot be loaded. showSimulators and
            // showYourHoppers read these fonts, so they need this method to have run while
            // attached.
            regularFont = ResourcesCompat.getFont(context ?: requireContext(), R.font.sourcesans_pro_regular)!!
            boldFont = ResourcesCompat.getFont(context ?: requireContext(), R.font.sourcesans_pro_semibold)!!

            context?.getString(R.string.add_new_hopper)?.let {
                Log.i("addNewBotText : ", it)
            }
        }

        val hopper = HopperSession.instance.hopper

        hopperName.text = hopper?.name ?: ""

        // Both tab sources start as the whole session list. The split into real and simulator
        // hoppers only happens when loadHoppers succeeds.
        originalAllHoppers = HopperSession.instance.hoppers ?: mutableListOf()
        originalSimulatorHoppers = HopperSession.instance.hoppers ?: mutableListOf()

        exchanges = mutableListOf()
    }

    // mode has to be set before refreshLists, because refreshLists partitions whichever list mode
    // selects. Both tab labels get the regular font, so only colour and the underline mark the
    // active tab.
    fun showSimulators() {
        yourHoppersText.typeface = regularFont
        simulatorsText.typeface = regularFont

        mode = 1

        yourHoppersText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.select_hopper_inactive_color))
        simulatorsText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))

        yourHoppersLine.visibility = View.GONE
        simulatorsLine.visibility = View.VISIBLE

        refreshLists()
    }

    // This is the mirror of showSimulators for tab 0: mode is set first, then the colours and
    // underlines swap, and then the lists refresh.
    fun showYourHoppers() {
        yourHoppersText.typeface = regularFont
        simulatorsText.typeface = regularFont

        mode = 0

        yourHoppersText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        simulatorsText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.select_hopper_inactive_color))

        yourHoppersLine.visibility = View.VISIBLE
        simulatorsLine.visibility = View.GONE

        refreshLists()
    }

    // Matching is a case-insensitive substring test on the name, lowercased with Locale.ROOT. A
    // null name counts as empty, so it matches only an empty search. An empty search reuses the
    // original list object itself rather than a copy. Any filter other than SEARCH replaces
    // allHoppers with a fresh copy of the session list.
    fun updateFilteredHoppers() {
        if (mode == 0) {
            if (this.filter == HopperFilter.SEARCH) {
                if (searchText == "") {
                    allHoppers = originalAllHoppers
                } else {
                    val filteredList = originalAllHoppers.filter {
                        (it.name ?: "").lowercase(Locale.ROOT).contains(searchText.lowercase(Locale.ROOT))
                    }

                    allHoppers = filteredList.toMutableList()
                }
            } else {
                allHoppers = HopperSession.instance.hoppers?.toMutableList() ?: mutableListOf()
            }
        } else {
            if (this.filter == HopperFilter.SEARCH) {
                if (searchText == "") {
                    simulatorHoppers = originalSimulatorHoppers
                } else {
                    val filteredList = originalSimulatorHoppers.filter {
                        (it.name ?: "").lowercase(Locale.ROOT).contains(searchText.lowercase(Locale.ROOT))
                    }

                    simulatorHoppers = filteredList.toMutableList()
                }
            } else {
                allHoppers = HopperSession.instance.hoppers?.toMutableList() ?: mutableListOf()
            }
        }
    }

    // The filter is stored only while attached. refreshLists then rebuilds the adapter, and
    // getVisibleHoppers re-runs the search step itself.
    fun applyFilter(order: HopperFilter) {

        if (!isAdded) {
            return
        }

        this.filter = order

        this.refreshLists()
    }

    // searchText is stored even when detached. The search step reads the lateinit original lists,
    // so bindViews must have run. refreshLists then returns early if the fragment is detached.
    fun applySearch(text: String) {

        searchText = text

        updateFilteredHoppers()
        refreshLists()
    }

    // Each call builds a new adapter and layout manager from the current visible list, filter and
    // exchanges. swapAdapter with false keeps the existing item views so that the new adapter can
    // reuse them.
    fun refreshRecycler() {

        if (!isAdded) {
            return
        }

        val context = context ?: requireContext()
        val items = getVisibleHoppers()
        val filter = filter
        val hopperExchange = exchanges

        val adapter: HopperListAdapter = HopperListAdapter(context, items, filter, this, hopperExchange)

        val llm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = llm

        recycler.swapAdapter(adapter, false)
    }

    // The current hopper is kept only if it has a name and an exchange and is neither a market
    // maker nor an exchange arbitrage hopper. Otherwise the first cache entry replaces it. For
    // example, a MARKET_MAKER_HOPPER with cache [A, B] becomes A. With an empty or null cache the
    // hopper is left unchanged, even if it is null.
    fun selectDefaultHopper() {
        if (!(HopperSession.instance.hopper?.name == null || HopperSession.instance.hopper?.exchange == null || HopperSession.instance.hopper?.botType == HopperBotType.MARKET_MAKER_HOPPER || HopperSession.instance.hopper?.botType == HopperBotType.EXCHANGE_ARBITRAGE_HOPPER)) {
            return
        }

        if ((HopperSession.instance.hopperCache?.size ?: 0) > 0) {
            HopperSession.instance.hopper = HopperSession.instance.hopperCache?.first()
        }
    }

    // The split tests for exactly 1 and exactly 0. A hopper with any other enabled value falls
    // into neither list, so it appears only under ALL or search.
    fun refreshLists() {
        if (!isAdded) {
            return
        }

        filteredHoppers.clear()

        if (mode == 0) {
            enabledHoppers = originalAllHoppers.filter { it.enabled == 1 }.toMutableList()
            disabledHoppers = originalAllHoppers.filter { it.enabled == 0 }.toMutableList()
        } else {
            enabledHoppers = originalSimulatorHoppers.filter { it.enabled == 1 }.toMutableList()
            disabledHoppers = originalSimulatorHoppers.filter { it.enabled == 0 }.toMutableList()
        }

        refreshRecycler()
    }


    // The loader stays up until the block scheduled on the gate runs. The gate is acquired once
    // for each of the two requests before that block is handed to it.
    fun loadHoppers() {
        if (!isAdded) {
            return
        }


        LoaderManager.instance.showLoader(activity)

        // A new gate for each load; each request releases it once the request has been issued.
        val callbackGate = CallbackGate()

        callbackGate.acquire()

        CoroutineScope(Dispatchers.IO).launch {
            // The response is handled on the main thread because it writes the views and the lists
            // that the adapter reads.
            PelmelixHopper.getAllHoppers(null, null, null) { hoppers, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    // On error the session list is cleared, but the tab lists keep whatever they
                    // held before. An alert is shown only while a context still exists.
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                        HopperSession.instance.hoppers?.clear()

                        Log.e("Get Hopper error", error.errMessage ?: "")

                        val ctx = context
                        if (ctx != null) AlertDialogManager.instance.show(
                            DialogType.ERROR,
                            ctx,
                            error.errMessage ?: "",
                            ctx.getString(R.string.ok), ctx.getString(R.string.ok)
                        ) { _ ->

                        }
                    } else {
                        HopperSession.instance.hoppers?.clear()

                        // A null or empty response leaves the session list cleared and the tab
                        // lists and labels unchanged.
                        if ((hoppers?.size ?: 0) > 0) {
                            val fulfilledHoppers = mutableListOf<Hopper>()

                            // The cache keeps only hoppers that have a name and an exchange and
                            // are neither market makers nor exchange arbitrage hoppers.
                            // selectDefaultHopper picks its replacement from this cache.
                            hoppers?.forEach {
                                if (!(it.name == null || it.exchange == null || it.botType == HopperBotType.MARKET_MAKER_HOPPER || it.botType == HopperBotType.EXCHANGE_ARBITRAGE_HOPPER)) {
                                    fulfilledHoppers.add(it)
                                }
                            }

                            HopperSession.instance.hoppers = hoppers?.toMutableList()


                            // paperTrading 0 marks the user's own hoppers and 1 marks simulators.
                            // The working and original copies are separate lists, so searching one
                            // never changes the other.
                            allHoppers = (HopperSession.instance.hoppers ?: mutableListOf()).filter { it.paperTrading == 0 }.toMutableList()
                            originalAllHoppers = (HopperSession.instance.hoppers ?: mutableListOf()).filter { it.paperTrading == 0 }.toMutableList()

                            simulatorHoppers = (HopperSession.instance.hoppers ?: mutableListOf()).filter { it.paperTrading == 1 }.toMutableList()
                            originalSimulatorHoppers = (HopperSession.instance.hoppers ?: mutableListOf()).filter { it.paperTrading == 1 }.toMutableList()

                            HopperSession.instance.hopperCache = fulfilledHoppers

                            if (isAdded) {
                                // The tab labels show counts taken from the unsearched lists, for
                                // example "Your hoppers (3)" and "Simulators (2)".
                                yourHoppersText.text = (context ?: requireContext()).getString(R.string.your_hoppers) + " (" + originalAllHoppers.size + ")"
                                simulatorsText.text = (context ?: requireContext()).getString(R.string.simulators) + " (" + originalSimulatorHoppers.size + ")"
                            }
                        }
                    }
                }
            }

            callbackGate.release()
        }


        callbackGate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { exchanges, error ->
                if (error != null) {
                    val ctx = context
                    if (ctx != null) AlertDialogManager.instance.show(
                        DialogType.ERROR,
                        ctx,
                        error.errMessage ?: "",
                        ctx.getString(R.string.ok), ctx.getString(R.string.ok)
                    ) { _ ->

                    }
                } else {
                    // A null exchange list in a successful response keeps the previous list, which
                    // is copied.
                    this@SelectHopperDialogFragment.exchanges = (exchanges ?: this@SelectHopperDialogFragment.exchanges).toMutableList()

                }
            }

            callbackGate.release()
        }

        // The final refresh is posted to the main thread. refreshLists installs a new adapter,
        // notifyDataSetChanged then acts on that adapter, and the loader is dismissed last.
        callbackGate.schedule {
            CoroutineScope(Dispatchers.Main).launch {
                this@SelectHopperDialogFragment.refreshLists()
                this@SelectHopperDialogFragment.recycler.adapter?.notifyDataSetChanged()

                LoaderManager.instance.dismissLoader()
            }
        }
    }
}
