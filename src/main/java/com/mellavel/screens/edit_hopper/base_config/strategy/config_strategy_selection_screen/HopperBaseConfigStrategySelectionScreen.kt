/*
 * Shows a searchable list of strategy choices and records the one the user picks. It draws on four
 * sources: a fixed built-in list, plus strategies, market strategies and AI items fetched
 * remotely. onCreate binds the views, reads the current key from the intent, starts three fetches
 * and builds a first list at once. That first list holds only the built-ins, because the fetches
 * have not yet returned. Each fetch writes into a master list and a filtered copy; once the gate's
 * scheduled block runs on the main thread, the list is rebuilt from the filtered copies. Typing in
 * the search bar refilters all four masters. Picking an entry stores its key in HopperConfigStore
 * and closes the screen.
 */
package com.mellavel.screens.edit_hopper.base_config.strategy.config_strategy_selection_screen

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.BaseActivity
import com.mellavel.R

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.API.AI.General.GetAIs.HopperAPIGetAIsDataItem

import app.model.RowType
import app.model.TypedEntry

import alert.AlertDialogManager
import dialog.DialogType
import app.auth.LoaderManager
import app.config.strategy.StrategySelectionAdapter
import app.progress.CallbackGate
import strategy.BuiltInStrategy
import config.HopperConfigStore

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmeLixAIs
import unnamed.PelmelixStrategy
import unnamed.HopperConfig
import unnamed.Strategy

/**
 * The master lists keep the full data, and the matching filtered lists hold what is currently
 * displayed; only the filtered lists are handed to the adapter.
 */
class HopperBaseConfigStrategySelectionScreen : BaseActivity() {

    lateinit var title: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var searchButton: ConstraintLayout
    lateinit var searchBar: EditText
    lateinit var searchBarIcon: ImageView
    var config: HopperConfig? = null

    lateinit var recycler: RecyclerView

    /**
     * Stays empty if the fetch fails, so its section is then left out of the rows.
     */
    var strategies: MutableList<Strategy> = mutableListOf()
    var marketStrategies: MutableList<Strategy> = mutableListOf()
    var aiItems: MutableList<HopperAPIGetAIsDataItem> = mutableListOf()

    /**
     * Full set of built-in choices, used only as the source that filterItems filters from.
     */
    var predefinedStrategies: MutableList<BuiltInStrategy> = mutableListOf(
        BuiltInStrategy(
            "Relative Strength Index (RSI)",
            "rsi"
        ),
        BuiltInStrategy(
            "Fixed Rates",
            "fixed"
        ),
        BuiltInStrategy(
            "Bollinger Bands Easy",
            "bbands",
        ),
        BuiltInStrategy(
            "Bollinger Bands Advanced",
            "bbands_advanced",
        ),
        BuiltInStrategy(
            "Default Strategy Low Risk",
            "default_85113"
        ),
        BuiltInStrategy(
            "Default Strategy Medium Risk",
            "default_232509"
        ),
        BuiltInStrategy(
            "Default Strategy High Risk",
            "default_232514"
        ),
        BuiltInStrategy(
            "Default Strategy High Risk (BTC Quote)",
            "default_261620"
        ),
        BuiltInStrategy(
            "Default Strategy Medium Risk (BTC Quote)",
            "default_261622"
        ),
        BuiltInStrategy(
            "Default Strategy Low Risk (BTC Quote)",
            "default_261635"
        ),
        BuiltInStrategy(
            "Default Strategy Low Risk (ETH Quote)",
            "default_272172"
        ),
        BuiltInStrategy(
            "Default Strategy Medium Risk (ETH Quote)",
            "default_272179"
        ),
        BuiltInStrategy(
            "Default Strategy High Risk (ETH Quote)",
            "default_272180"
        )
    )

    var filteredStrategies: MutableList<Strategy> = mutableListOf()
    var filteredMarketStrategies: MutableList<Strategy> = mutableListOf()
    var filteredAiItems: MutableList<HopperAPIGetAIsDataItem> = mutableListOf()
    /**
     * Built as a separate list with the same entries as predefinedStrategies, so it starts out
     * showing every built-in before any search runs.
     */
    var filteredTypes: MutableList<BuiltInStrategy> = mutableListOf(
        BuiltInStrategy(
            "Relative Strength Index (RSI)",
            "rsi"
        ),
        BuiltInStrategy(
            "Fixed Rates",
            "fixed"
        ),
        BuiltInStrategy(
            "Bollinger Bands Easy",
            "bbands",
        ),
        BuiltInStrategy(
            "Bollinger Bands Advanced",
            "bbands_advanced",
        ),
        BuiltInStrategy(
            "Default Strategy Low Risk",
            "default_85113"
        ),
        BuiltInStrategy(
            "Default Strategy Medium Risk",
            "default_232509"
        ),
        BuiltInStrategy(
            "Default Strategy High Risk",
            "default_232514"
        ),
        BuiltInStrategy(
            "Default Strategy High Risk (BTC Quote)",
            "default_261620"
        ),
        BuiltInStrategy(
            "Default Strategy Medium Risk (BTC Quote)",
            "default_261622"
        ),
        BuiltInStrategy(
            "Default Strategy Low Risk (BTC Quote)",
            "default_261635"
        ),
        BuiltInStrategy(
            "Default Strategy Low Risk (ETH Quote)",
            "default_272172"
        ),
        BuiltInStrategy(
            "Default Strategy Medium Risk (ETH Quote)",
            "default_272179"
        ),
        BuiltInStrategy(
            "Default Strategy High Risk (ETH Quote)",
            "default_272180"
        )
    )

    /**
     * Flattened row model that the adapter receives together with the four filtered lists.
     * updateListRows clears and refills this same list instance rather than replacing it.
     */
    var listRows: MutableList<TypedEntry> = mutableListOf()
    var filteredRows: MutableList<TypedEntry> = mutableListOf()

    /**
     * Falls back to an empty string when the launching intent carries no "selected_strategy_key"
     * extra.
     */
    var selectedStrategyKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hopper_base_config_strategy_selection_screen)
        // Must run first because every later step uses the lateinit views it assigns.
        bindViews()

        // Runs before setupAdapter because the adapter is given the key at construction.
        readSelectedStrategyKey()

        setupClickListeners()
        loadData()
        // Builds an adapter straight away from whatever the lists hold now. Until the fetches
        // finish, only the built-in section has rows.
        setupAdapter()
        setupSearch()
    }

    fun bindViews() {
        title = findViewById(R.id.garreRoStrategySelectionTitleText)
        backButton = findViewById(R.id.garreRoStrategySelectionBackButton)
        searchButton = findViewById(R.id.garreRoStrategySelectionSearchButton)
        searchBar = findViewById(R.id.garreRoStrategySelectionSearchBar)
        searchBarIcon = findViewById(R.id.garreRoStrategySelectionSearchBarIcon)
        // The search bar and its icon start hidden and disabled; the search button's click
        // listener reveals them.
        searchBar.visibility = View.GONE
        searchBar.isEnabled = false
        searchBarIcon.visibility = View.GONE
        searchBarIcon.isEnabled = false

        recycler = findViewById(R.id.garreRoStrategySelectionRecyclerView)
    }

    fun readSelectedStrategyKey() {
        selectedStrategyKey = intent.getStringExtra("selected_strategy_key") ?: ""
    }

    // Loads the three remote lists in parallel and refreshes once all callbacks have returned
    fun loadData() {
        val gate = CallbackGate()
        LoaderManager.getInstance().showLoader(this)
        // Each acquire is paired with a release inside the matching fetch callback. The release
        // runs in both the error branch and the success branch.
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // On error, the message is printed, logged to Crashlytics and shown in an error
            // dialog. The strategy lists keep their previous contents in that case.
            PelmelixStrategy.getStrategies { strategiesRes, error ->
                if(error != null){
                    System.out.print(error)

                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@HopperBaseConfigStrategySelectionScreen,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)){

                    }
                } else {
                    // The result is copied twice, so the filtered list and the master are separate
                    // instances. Later filtering can then replace the filtered one without losing
                    // the full set.
                    filteredStrategies = strategiesRes?.toMutableList() ?: mutableListOf()
                    strategies = strategiesRes?.toMutableList() ?: mutableListOf()
                }
                gate.release()
            }
        }
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixStrategy.getMarketStrategies{ strategiesRes, error ->
                if(error != null){
                    System.out.print(error)

                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@HopperBaseConfigStrategySelectionScreen,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)){

                    }
                } else {
                    // Same dual-copy pattern as the plain strategies, feeding section 2.
                    filteredMarketStrategies = strategiesRes?.toMutableList() ?: mutableListOf()
                    marketStrategies = strategiesRes?.toMutableList() ?: mutableListOf()
                }
                gate.release()
            }
        }
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmeLixAIs.getHopperAIs { list, error ->
                if(error != null){
                    System.out.print(error)

                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@HopperBaseConfigStrategySelectionScreen,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)){

                    }
                } else {
                    // Same dual-copy pattern for AI items, feeding section 3.
                    filteredAiItems = list?.toMutableList() ?: mutableListOf()
                    aiItems = list?.toMutableList() ?: mutableListOf()

                }
                gate.release()
            }
        }

        gate.schedule {
            // Switched to the main dispatcher because dismissing the loader and resetting the
            // RecyclerView adapter touch views.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()

                refreshList()
            }
        }
    }

    /**
     * Worked example: 13 built-ins, no strategies and 2 market strategies give 17 rows. These are
     * a header and items 1 to 13 in section 0, then a header and items 1 to 2 in section 2.
     */
    fun updateListRows() {
        // Rows are rebuilt in section order: 0 for filteredTypes, 1 for filteredStrategies, 2 for
        // filteredMarketStrategies, 3 for filteredAiItems. Each non-empty section has one HEADER row with
        // index 0.
        listRows.clear()

        if (filteredTypes.isNotEmpty()) {
            listRows.add(
                TypedEntry(
                    type = RowType.HEADER,
                    index = 0,
                    section = 0
                )
            )
            // An item's index is its position in the list plus one, because index 0 in each
            // section belongs to the header.
            filteredTypes?.forEachIndexed { index, strategy ->
                listRows.add(
                    TypedEntry(
                        type = RowType.ITEM,
                        index = index + 1,
                        section = 0
                    )
                )
            }
        }

        if (filteredStrategies.isNotEmpty()) {
            listRows.add(
                TypedEntry(
                    type = RowType.HEADER,
                    index = 0,
                    section = 1
                )
            )
            filteredStrategies?.forEachIndexed { index, strategy ->
                listRows.add(
                    TypedEntry(
                        type = RowType.ITEM,
                        index = index + 1,
                        section = 1
                    )
                )
            }
        }

        if (filteredMarketStrategies.isNotEmpty()) {
            listRows.add(
                TypedEntry(
                    type = RowType.HEADER,
                    index = 0,
                    section = 2
                )
            )
            filteredMarketStrategies?.forEachIndexed { index, strategy ->
                listRows.add(
                    TypedEntry(
                        type = RowType.ITEM,
                        index = index + 1,
                        section = 2
                    )
                )
            }
        }

        if (filteredAiItems.isNotEmpty()) {
            listRows.add(
                TypedEntry(
                    type = RowType.HEADER,
                    index = 0,
                    section = 3
                )
            )
            filteredAiItems?.forEachIndexed { index, strategy ->
                listRows.add(
                    TypedEntry(
                        type = RowType.ITEM,
                        index = index + 1,
                        section = 3
                    )
                )
            }
        }
    }

    /**
     * A new adapter is created on every call. filterItems and the fetch callbacks assign new list
     * objects to the filtered fields, so an existing adapter would still point at the old lists.
     */
    fun setupAdapter() {
        updateListRows()
        val adapter = StrategySelectionAdapter(
            this,
            filteredTypes,
            filteredStrategies,
            filteredMarketStrategies,
            filteredAiItems,
            listRows,
            selectedStrategyKey
        )

        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = adapter
    }

    /**
     * Matching is a case-insensitive substring test on the name, using Locale.ROOT so lowercasing
     * does not depend on the device language. For example, "bands" keeps both Bollinger Bands
     * built-ins. A null query becomes an empty string, which every name contains, so all entries
     * return.
     */
    fun filterItems(query: String?) {
        val q = query?.lowercase(Locale.ROOT) ?: ""

        // A null name is treated as an empty string, so such an entry survives only an empty
        // query.
        filteredStrategies = strategies.filter {
            (it.name ?: "").lowercase(Locale.ROOT).contains(q)
        }.toMutableList()

        filteredMarketStrategies = marketStrategies.filter {
            (it.name ?: "").lowercase(Locale.ROOT).contains(q)
        }.toMutableList()

        filteredAiItems = aiItems.filter {
            (it.name ?: "").lowercase(Locale.ROOT).contains(q)
        }.toMutableList()

        // Built-ins are filtered from predefinedStrategies, so clearing the query restores the
        // full list.
        filteredTypes = predefinedStrategies.filter {
            (it.name ?: "").lowercase(Locale.ROOT).contains(q)
        }.toMutableList()
        refreshList()
    }

    /**
     * Rebuilds the rows and replaces the adapter, then notifies it of the change.
     */
    fun refreshList() {
        setupAdapter()
        recycler.adapter?.notifyDataSetChanged()
    }

    fun setupSearch() {
        // Refilters after every edit. Each keystroke therefore rebuilds the rows and the adapter.
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterItems(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    //MARK: - Click listeners

    fun setupClickListeners() {
        // Swaps the search button for the search bar: the bar and its icon become visible and
        // enabled, and the button is hidden and disabled.
        searchButton.setOnClickListener {
            searchBar.visibility = View.VISIBLE
            searchBar.isEnabled = true
            searchBarIcon.visibility = View.VISIBLE
            searchBarIcon.isEnabled = true
            searchButton.visibility = View.GONE
            searchButton.isEnabled = false
        }
        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Writes the chosen key into the shared settings under "strategy", then closes. No result is
     * attached to the finish, so the calling screen has to read the choice from HopperConfigStore.
     */
    fun onStrategySelected(strategyID: String) {
        selectedStrategyKey = strategyID
        HopperConfigStore.getInstance().getSettings().put("strategy", selectedStrategyKey)
        finish()
    }
}
