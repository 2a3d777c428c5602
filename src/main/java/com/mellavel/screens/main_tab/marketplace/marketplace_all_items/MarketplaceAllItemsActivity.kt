/*
 * Shows one marketplace category (signals, templates or strategies) in a single list, with a tab
 * for all market items and a tab for the user's own items. The category comes from the launching
 * intent, and every branch in the class keys on it together with the current tab. Each start shows
 * a loader and runs two background fetches tied to one CallbackGate; the gate's scheduled block
 * then dismisses the loader and rebuilds the adapter on the main thread. Typing in the search box,
 * switching tabs and sorting all build a fresh adapter from the stored lists, and tapping an item
 * opens the matching detail screen.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import app.marketplace.adapter.MarketTemplateAdapter
import app.marketplace.adapter.SignalAdapter
import app.marketplace.adapter.StrategyAdapter
import app.marketplace.adapter.TemplateAdapter
import app.marketplace.adapter.UserSignalAdapter as UsersSignalAdapter
import app.marketplace.adapter.UserStrategyAdapter as UsersStrategiesAdapter
import app.auth.LoaderManager
import app.progress.CallbackGate
import app.analytics.HopperSession

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.signal_detail.SignalDetailActivity
import com.mellavel.screens.main_tab.marketplace.strategy_detail.StrategyDetailActivity
import com.mellavel.screens.main_tab.marketplace.template_detail.TemplateDetailActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper
import unnamed.PelmelixMarketplace
import unnamed.PelmelixStrategy
import unnamed.PelmelixTemplate
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.FilteredStrategiesCallback
import unnamed.MarketSignal
import unnamed.MarketStrategy
import unnamed.MarketTemplate
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.MarketTemplatesLoadedHandler
import unnamed.MarketplaceTemplate
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.SignalsLoadedHandler
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.SignalsLoadedMainHandler
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.StrategiesCallback
import unnamed.Strategy
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.TemplatesLoadedHandler

class MarketplaceAllItemsActivity: BaseActivity() {

    /**
     * Market-wide lists for the "main" tab; nothing in this class fills them from the fetches, and
     * only sortItems reassigns them, each time with a sorted copy.
     */
    var marketSignals: List<MarketSignal> = mutableListOf()
    var marketTemplates: List<MarketplaceTemplate> = mutableListOf()
    var marketStrategies: List<MarketStrategy> = mutableListOf()
    var filteredSignals: List<MarketSignal> = mutableListOf()

    /**
     * Lists for the "userItems" tab; templates and strategies use different element types than
     * their market-wide lists, so they get their own adapters.
     */
    var userSignals: List<MarketSignal> = mutableListOf()
    var userTemplates: List<MarketTemplate> = mutableListOf()
    var userStrategies: List<Strategy> = mutableListOf()

    /**
     * Set from the intent in initViews; "signal" and "template" are matched explicitly, and
     * "strategy" is matched only in loading, listing, filtering and sorting, while any other value
     * gets the strategy labels in applyTabLabels.
     */
    var type = ""
    /**
     * Either "main" or "userItems"; the tab listeners set it before calling updateAdapter.
     */
    var tab = "main"

    lateinit var signalAdapter: SignalAdapter

    lateinit var templateAdapter: TemplateAdapter

    lateinit var strategyAdapter: StrategyAdapter

    lateinit var usersSignalAdapter: UsersSignalAdapter
    lateinit var usersTemplateAdapter: MarketTemplateAdapter
    lateinit var usersStrategiesAdapter: UsersStrategiesAdapter

    lateinit var backButton: ConstraintLayout
    lateinit var filterButton: ConstraintLayout
    lateinit var filterButtonText: TextView
    lateinit var searchText: EditText
    lateinit var title: TextView
    lateinit var allListButton: TextView
    lateinit var userListButton: TextView
    lateinit var allListLine: View
    lateinit var userListLine: View
    lateinit var recycler: RecyclerView

    lateinit var test: Strategy

    override fun onCreate(savedInstanceState: Bundle?) {

        // initViews must run before applyTabLabels, setupSearch and setupTabs, because it assigns
        // the lateinit views and type that they read.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_marketplace_all_items)

        initViews()
        applyTabLabels()
        setupSearch()
        setupTabs()


    }

    override fun onStart() {
        // Runs on every return to this screen, for example back from a detail screen, so the
        // loader shows and both lists are fetched again each time.
        super.onStart()

        loadItems()

    }

    /**
     * The else branch also covers a missing intent extra, which initViews turns into the text
     * "null"; in that case the strategy labels appear, yet no fetch or list branch matches.
     */
    fun applyTabLabels() {
        when (type) {
            "signal" -> {
                title.text = getString(R.string.signals)
                allListButton.text = getString(R.string.signals)
                userListButton.text = getString(R.string.my_signals)
            }
            "template" -> {
                title.text = getString(R.string.templates)
                allListButton.text = getString(R.string.templates)
                userListButton.text = getString(R.string.my_templates)
            }
            else -> {
                title.text = getString(R.string.strategies)
                allListButton.text = getString(R.string.strategies)
                userListButton.text = getString(R.string.my_strategies)
            }
        }
    }

    fun initViews() {
        backButton = findViewById(R.id.marketplaceAllItemsTopViewBackButton)
        searchText = findViewById(R.id.marketplaceAllItemsSearchBarTextEdit)
        title = findViewById(R.id.marketplaceAllItemsTopViewTitleText)
        allListButton = findViewById(R.id.marketplaceAllItemsAllListButton)
        userListButton = findViewById(R.id.marketplaceAllItemsUserListButton)
        allListLine = findViewById(R.id.marketplaceAllItemsLine)
        userListLine = findViewById(R.id.marketplaceUserItemsLine)
        filterButton = findViewById(R.id.marketplaceAllItemsFilterButton)
        filterButtonText = findViewById(R.id.marketplaceAllItemsFilterText)
        // Hidden and disabled from the start, so showFilterDialog has no caller reachable from
        // this button.
        filterButton.visibility = View.GONE
        filterButton.isEnabled =  false

        // getStringExtra gives null when the extra is absent, and Kotlin's toString on null yields
        // the text "null" rather than throwing.
        type = intent.getStringExtra("marketplaceAllItemsType").toString()

        // Calls the superclass's onBackPressed, so the activity closes as if the system back
        // button were pressed.
        backButton.setOnClickListener { view: View ->

            super.onBackPressed()

        }

        // The filter button is hidden and disabled, so clicks do nothing.
        filterButton.setOnClickListener { view: View ->

        }


        recycler = findViewById(R.id.marketplaceAllItemsRecyclerView)
        // Vertical and not reversed; the list methods later replace it with
        // LinearLayoutManager(this), which has the same orientation.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = layoutManager

    }

    fun setupTabs() {

        // The regular font marks the unselected tab and the semibold one marks the selected tab;
        // both are loaded once here and shared by the two listeners.
        val font = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val selectedFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)

        allListButton.setOnClickListener { view: View ->

            allListButton.setTextColor(Color.parseColor("#00B2C8"))
            allListButton.typeface = selectedFont
            allListLine.setBackgroundColor(Color.parseColor("#00B2C8"))
            userListButton.setTextColor(Color.parseColor("#5A5B72"))
            userListButton.typeface = font
            userListLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            // The tab has to be set before updateAdapter, which chooses the list from it;
            // updateAdapter shows the whole list, regardless of any text in the search box.
            tab = "main"
            updateAdapter()


        }

        userListButton.setOnClickListener { view: View ->

            userListButton.setTextColor(Color.parseColor("#00B2C8"))
            userListButton.typeface = selectedFont
            userListLine.setBackgroundColor(Color.parseColor("#00B2C8"))
            allListButton.setTextColor(Color.parseColor("#5A5B72"))
            allListButton.typeface = font
            allListLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            tab = "userItems"
            updateAdapter()

        }

    }

    fun setupSearch() {

        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Runs after every edit, so each keystroke rebuilds the adapter from the full
                // stored list.
                filterItems(s.toString())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

    }

    // Shows only the items of the current type and tab whose name contains the query;
    // the loaded lists stay untouched.
    fun filterItems(query: String?) {

        // Matching is a case-insensitive substring test: the query "gold" keeps "Golden Cross". A
        // null or empty query becomes "", which every name contains, so all items with a name
        // stay. Items whose name is null are always dropped. An unmatched type or tab leaves the
        // recycler as it was.
        if (type == "signal") {

            if (tab == "main") {

                val list = marketSignals.filter {
                    it.name?.lowercase()?.contains(query?.lowercase() ?: "") ?: false
                }.toMutableList()
                // A new adapter is built over the filtered copy; marketSignals itself is never
                // shortened, so clearing the query brings every item back.
                signalAdapter = SignalAdapter(this, list)
                recycler.adapter = signalAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                val list = userSignals.filter {
                    it.name?.lowercase()?.contains(query?.lowercase() ?: "") ?: false
                }.toMutableList()
                usersSignalAdapter = UsersSignalAdapter(this, list)
                recycler.adapter = usersSignalAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }else if (type == "template") {

            if (tab == "main") {

                val list = marketTemplates.filter {
                    it.name?.lowercase()?.contains(query?.lowercase() ?: "") ?: false
                }.toMutableList()
                templateAdapter = TemplateAdapter(this, list)
                recycler.adapter = templateAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                val list = userTemplates.filter {
                    // Same test as the other branches, with the null query defaulted before
                    // lowercasing instead of after.
                    it.name?.lowercase()?.contains((query ?: "").lowercase()) ?: false
                }.toMutableList()
                usersTemplateAdapter = MarketTemplateAdapter(this, list)
                recycler.adapter = usersTemplateAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }else if (type == "strategy") {

            if (tab == "main") {

                // Setting a new layout manager with the adapter also sends the list back to the
                // top.
                val list = marketStrategies.filter {
                    it.name?.lowercase()?.contains(query?.lowercase() ?: "") ?: false
                }.toMutableList()
                strategyAdapter = StrategyAdapter(this, list)
                recycler.adapter = strategyAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                val list = userStrategies.filter {
                    it.name?.lowercase()?.contains(query?.lowercase() ?: "") ?: false
                }.toMutableList()
                usersStrategiesAdapter = UsersStrategiesAdapter(this, list)
                recycler.adapter = usersStrategiesAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }

    }

    fun loadItems() {

        // Shows the loader; the gate's block below dismisses it after the fetches report back.
        registerEventBus()
        // Every fetch takes a slot in the gate before it starts; the block given to
        // schedule refreshes the screen once the fetches have reported back.
        val gate = CallbackGate()

        if (type == "signal") {

            // Each acquire comes before its launch, so the gate already counts the fetch by the
            // time schedule is called below, even if the fetch finishes first.
            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixMarketplace.getAvailableSignals(SignalsLoadedHandler(this@MarketplaceAllItemsActivity, gate))
            }

            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                val currentHopper = HopperSession.instance.hopper
                // When the session has no hopper, the id "0" is sent in its place.
                val actualHopper = currentHopper?.id ?: "0"
                PelmelixHopper.getSignalsInHopper(actualHopper, SignalsLoadedMainHandler(this@MarketplaceAllItemsActivity, gate))
            }

        } else if (type == "template") {

            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixMarketplace.getAvailableTemplates(TemplatesLoadedHandler(this@MarketplaceAllItemsActivity, gate))
            }
            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                // The two template fetches feed different lists, which is why their handlers
                // differ while sharing one gate.
                PelmelixTemplate.getMarketTemplates(MarketTemplatesLoadedHandler(this@MarketplaceAllItemsActivity, gate))
            }

        } else if (type == "strategy") {

            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixMarketplace.getAvailableStrategies(StrategiesCallback(this@MarketplaceAllItemsActivity, gate))
            }

            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixStrategy.getMarketStrategies(FilteredStrategiesCallback(this@MarketplaceAllItemsActivity, gate))
            }

        }

        // The block switches to Dispatchers.Main because the fetches run on IO and the views must
        // only be touched on the main thread.
        gate.schedule {
            CoroutineScope(Dispatchers.Main).launch {
                unregisterEventBus()
                // Rebuilds the list for the current type and tab; dismissing the loader first
                // means it goes away even when nothing matches.
                updateAdapter()
            }
        }

    }

    /**
     * The type parameter hides the type field here and names the kind of row that was tapped, not
     * the screen category. Each branch casts item to the class that row kind holds, so a
     * mismatched pair throws ClassCastException.
     */
    fun openItemDetail(type: String, item: Any) {

        if (type == "mainTemplate") {

            val signal = item as MarketplaceTemplate

            val intent2 = Intent(this, TemplateDetailActivity::class.java)
            // Market templates pass their id, while the user-template branch below passes itemId
            // under the same "templateID" key.
            intent2.putExtra("templateID", signal.id)
            // REORDER_TO_FRONT brings an existing detail activity forward instead of stacking a
            // new one; that instance gets the new intent through onNewIntent rather than onCreate.
            intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent2)

        }else if (type == "userSignal") {

            val signal = item as MarketSignal

            val intent = Intent(this, SignalDetailActivity::class.java)
            intent.putExtra("signalID", signal.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)

        }else if (type == "mainSignal") {

            val signal = item as MarketSignal

            val intent = Intent(this, SignalDetailActivity::class.java)
            intent.putExtra("signalID", signal.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)

        }else if (type == "userTemplate") {

            val template = item as MarketTemplate

            val intent = Intent(this, TemplateDetailActivity::class.java)
            // itemId, not id, is what TemplateDetailActivity receives for the user's own
            // templates.
            intent.putExtra("templateID", template.itemId)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)

        }else if (type == "mainStrategy") {

            val strategy = item as MarketStrategy

            val intent = Intent(this, StrategyDetailActivity::class.java)
            intent.putExtra("strategyID", strategy.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)

        }else if (type == "userStrategy") {



        }

    }

    /**
     * Despite the name, this only shows the shared loader on this activity; its only call here is
     * at the start of loadItems.
     */
    fun registerEventBus() {
        LoaderManager.getInstance().showLoader(this)
    }

    /**
     * Dismisses the loader shown by registerEventBus; it is called from the gate's block after the
     * fetches.
     */
    fun unregisterEventBus() {
        LoaderManager.getInstance().dismissLoader()
    }

    /**
     * Shows the full stored list for the current type and tab with no search filter. A type or tab
     * that matches no branch leaves the recycler unchanged, for instance "null" when the intent
     * had no type.
     */
    fun updateAdapter() {

        if (type == "signal") {

            if (tab == "main") {

                signalAdapter = SignalAdapter(this, marketSignals)
                recycler.adapter = signalAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                usersSignalAdapter = UsersSignalAdapter(this, userSignals)
                recycler.adapter = usersSignalAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }else if (type == "template") {

            if (tab == "main") {

                templateAdapter = TemplateAdapter(this, marketTemplates)
                recycler.adapter = templateAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                usersTemplateAdapter = MarketTemplateAdapter(this, userTemplates)
                recycler.adapter = usersTemplateAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }else if (type == "strategy") {

            if (tab == "main") {

                strategyAdapter = StrategyAdapter(this, marketStrategies)
                recycler.adapter = strategyAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                usersStrategiesAdapter = UsersStrategiesAdapter(this, userStrategies)
                recycler.adapter = usersStrategiesAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }
    }

    /**
     * Offers two choices: picker value 0 is price and 1 is date. Price sorts the lists in memory,
     * while date calls loadItems to fetch and redraw them again.
     */
    fun showFilterDialog() {

        val picker = Dialog(this)
        picker.setContentView(R.layout.number_picker_dialog)

        val alertNumberPicker = picker.findViewById<NumberPicker>(R.id.alertNumberPicker)

        alertNumberPicker.minValue = 0
        // Only 0 and 1 are allowed, so the apply listener's two branches cover every value the
        // picker can hold.
        alertNumberPicker.maxValue = 1
        alertNumberPicker.displayedValues = arrayOf(getString(R.string.price), getString(R.string.date))
        // Blocks focus on the picker's inner edit field, so the wheel only scrolls and the
        // keyboard does not open.
        alertNumberPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        val layoutParams = WindowManager.LayoutParams()
        // Copies the dialog's current window attributes so that only the width changes when they
        // are written back.
        layoutParams.copyFrom(picker.window?.attributes)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The integer division comes first: a 1080-pixel wide display gives 1080/5 = 216, times 4
        // = 864 pixels. A 1084-pixel display also gives 864, because the remainder is dropped.
        layoutParams.width = (( displayMetrics.widthPixels)/5)*4
        picker.window?.attributes = layoutParams

        val pickerApplyButton = picker.findViewById<TextView>(R.id.numberPickerApplyButton)
        val pickerCancelButton = picker.findViewById<TextView>(R.id.numberPickerCancelButton)

        pickerApplyButton.setOnClickListener { view: View ->

            if (alertNumberPicker.value == 0) {
                // The button label is updated before sorting so it names the active order.
                filterButtonText.text = getString(R.string.price)
                sortItems()
                picker.dismiss()
            }else if (alertNumberPicker.value == 1) {
                filterButtonText.text = getString(R.string.date)
                // Fetches both lists again and redraws them after the gate's block runs; the
                // loader shows again meanwhile.
                loadItems()
                picker.dismiss()
            }

        }

        pickerCancelButton.setOnClickListener { view: View ->

            picker.dismiss()

        }

        picker.show()

    }

    /**
     * Sorts only the list behind the current type and tab, in ascending order. sortedBy is stable,
     * so fees 5, 2, 5 become 2, 5, 5, with the two 5s kept in their earlier order.
     */
    fun sortItems() {

        if (type == "signal") {

            if (tab == "main") {

                // The sorted copy replaces the stored list, so later search filtering and tab
                // switches keep the price order until the list is fetched again.
                marketSignals = marketSignals.sortedBy { it.subscriptionFee }.toMutableList()
                signalAdapter = SignalAdapter(this, marketSignals)
                recycler.adapter = signalAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                userSignals = userSignals.sortedBy { it.subscriptionFee }.toMutableList()
                usersSignalAdapter = UsersSignalAdapter(this, userSignals)
                recycler.adapter = usersSignalAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }else if (type == "template") {

            if (tab == "main") {

                marketTemplates = marketTemplates.sortedBy { it.price }.toMutableList()
                templateAdapter = TemplateAdapter(this, marketTemplates)
                recycler.adapter = templateAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                // Templates and strategies sort by price, while signals sort by subscriptionFee.
                userTemplates = userTemplates.sortedBy { it.price }.toMutableList()
                usersTemplateAdapter = MarketTemplateAdapter(this, userTemplates)
                recycler.adapter = usersTemplateAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }else if (type == "strategy") {

            if (tab == "main") {

                marketStrategies = marketStrategies.sortedBy { it.price }.toMutableList()
                strategyAdapter = StrategyAdapter(this, marketStrategies)
                recycler.adapter = strategyAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }else if (tab == "userItems") {

                userStrategies = userStrategies.sortedBy { it.price }.toMutableList()
                usersStrategiesAdapter = UsersStrategiesAdapter(this, userStrategies)
                recycler.adapter = usersStrategiesAdapter
                recycler.layoutManager = LinearLayoutManager(this)

            }

        }

    }


}
