/*
 * Lets the user choose which coin symbols are allowed, picking from the currencies that the
 * session's exchange reports, and saves that choice to the hopper's remote config. On create, the
 * views are bound and an empty list is shown. The exchange's currencies then load on an IO
 * coroutine, are sorted by symbol, and fill both allCoins and displayedCoins. Taps toggle symbols
 * in allowedCoins, and the search box and the show-only-selected toggle rebuild displayedCoins
 * from allCoins through applyFilter. A save sends allowed_coins remotely, and only the success
 * dialog's callback writes the list into the local config cache before the screen closes.
 */
package com.mellavel.screens.main_tab.positions.synchronize.allowed_coins_screen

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
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.config2.ConfigHolder
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import currency.picker.CoinSelectionAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import recyclertouch.RecyclerTouchListener
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import unnamed.ExchangeCurrencyDetail

class SynchronizeAllowedCoinsActivity : BaseActivity() {

    /**
     * This is a new mutable copy of the cached config's list, so toggling coins leaves
     * ConfigHolder unchanged until a save succeeds.
     */
    var allowedCoins: MutableList<String> = ConfigHolder.instance.config?.allowed_coins?.toMutableList() ?: mutableListOf()
    /**
     * Touch positions index into this list, so it must stay in the same order as the keys handed
     * to the adapter in populateAdapter.
     */
    var displayedCoins: MutableList<Pair<String, ExchangeCurrencyDetail>> = mutableListOf()
    /**
     * This holds the full sorted result from the exchange, and every filter starts from it, so
     * clearing the search restores all coins.
     */
    var allCoins: MutableList<Pair<String, ExchangeCurrencyDetail>> = mutableListOf()

    /**
     * Read only by applyFilter, which picks the radio icon and whether to keep only allowed coins.
     */
    var showOnlySelected: Boolean = false

    lateinit var title: TextView
    lateinit var saveButton: TextView
    lateinit var backButton: ConstraintLayout

    lateinit var recycler: RecyclerView

    lateinit var showOnlySelectedButton: ConstraintLayout
    lateinit var showOnlySelectedImage : ImageView
    lateinit var syncronizeAllowedCoinsSearchTextEdit: EditText


    fun bindViews() {
        title = findViewById(R.id.synchronizeCoinsAndAmountsAllowedCoinsTitleText)
        saveButton = findViewById(R.id.synchronizeCoinsAndAmountsAllowedCoinsSaveButton)
        backButton = findViewById(R.id.synchronizeCoinsAndAmountsAllowedCoinsBackButton)
        recycler = findViewById(R.id.synchronizeCoinsAndAmountsAllowedCoinsRecyclerView)
        showOnlySelectedButton = findViewById(R.id.syncronizeAllowedCoinsShowOnlyView)
        showOnlySelectedImage = findViewById(R.id.showOnlySelectedImage)
        syncronizeAllowedCoinsSearchTextEdit = findViewById(R.id.syncronizeAllowedCoinsSearchTextEdit)
    }

    /**
     * Builds a fresh adapter from the symbols of displayedCoins and swaps it in, so every filter
     * change must call this method for the list to show the new rows.
     */
    fun populateAdapter() {
        val keys: MutableList<String> = mutableListOf()
        for (pair in displayedCoins) {
            keys.add(pair.first )
        }
        val adapter = CoinSelectionAdapter(keys, allowedCoins, this)
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = llm
        recycler.swapAdapter(adapter, false)
    }

    fun attachItemTouchListener() {
        recycler.addOnItemTouchListener(
            RecyclerTouchListener(
                this,
                recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // The position is relative to the filtered list, so with a search for "bt"
                        // showing only BTC, position 0 is BTC rather than the first coin overall.
                        val coin = displayedCoins[position]
                        // The membership test, add and remove all use the upper-cased symbol.
                        if(allowedCoins.contains(coin.first.uppercase())) {
                            allowedCoins.remove(coin.first.uppercase())
                        } else {
                            allowedCoins.add(coin.first.uppercase())
                        }
                        // This only redraws the rows and does not rerun the filter, so a coin
                        // deselected while show-only-selected is on stays visible until the next
                        // filter change.
                        refreshAdapter()
                    }

                    override fun onItemLongPress(view: View?, position: Int) {
                        // nothing
                    }
                }
            )
        )
    }

    fun bindClickListeners() {
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { saveAllowedCoins() }
        showOnlySelectedButton.setOnClickListener { toggleShowOnlySelected() }
    }

    fun loadAvailableCoins() {
        // The loader is dismissed on the main thread in both branches of the callback.
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            val hopper = HopperSession.getInstance().hopper
            PelmelixExchange.getAvailableCurrenciesForExchange(hopper?.exchange ?: "") { data, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        // client request failed:
                        print(error)
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@SynchronizeAllowedCoinsActivity,
                            error.errMessage ?: "",
                            "Close",
                            "Close"
                        ) {
                            // do nothing :)
                        }
                    } else {

                        // server receives and returns request:
                        displayedCoins = data?.toList()?.toMutableList() ?: mutableListOf()
                        // Two separate lists are built from the same data, so reassigning
                        // displayedCoins later never touches allCoins.
                        allCoins = data?.toList()?.toMutableList() ?: mutableListOf()
                        // Both lists are sorted by symbol in natural string order, and the count
                        // guard skips sorting when a list has zero or one entries.
                        if (allCoins.count() > 1) {
                            allCoins.sortWith(compareBy { it.first })
                        }
                        if(displayedCoins.count() > 1) {
                            displayedCoins.sortWith(compareBy { it.first })
                        }
                        // This populates the list directly instead of calling applyFilter, so
                        // search text typed before loading finishes is not applied until the text
                        // or the toggle changes.
                        populateAdapter()
                    }
                }
            }
        }
    }

    /**
     * Shows the loader, sends the config map on an IO coroutine, and reports the outcome with an
     * error or success dialog.
     */
    fun updateRemoteConfig(id: String, config: Map<String, Any?>) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(id, config) { _, error ->
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    // client request failed:
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@SynchronizeAllowedCoinsActivity,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)
                    ) {

                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        CoroutineScope(Dispatchers.Main).launch {
                            // server receives and returns request:
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                this@SynchronizeAllowedCoinsActivity,
                                getString(R.string.settings_save_success),
                                "Ok",
                                "Ok"
                            ) {
                                // The local cache takes the new list only when the success dialog
                                // is confirmed, and it receives the same list instance that this
                                // screen edits.
                                ConfigHolder.instance.config?.allowed_coins = allowedCoins
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, because every lateinit view is looked up from
        // it.
        setContentView(R.layout.activity_synchronize_allowed_coins)
        bindViews()
        attachItemTouchListener()
        // Attaches an adapter built from the still empty displayedCoins, so the RecyclerView has a
        // layout manager and an adapter before the network result arrives.
        populateAdapter()
        bindClickListeners()
        // Loading starts before the search listener is added, but its result is applied later on
        // the main thread.
        loadAvailableCoins()
        addSearchListener()
    }

    fun addSearchListener() {
        syncronizeAllowedCoinsSearchTextEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onSearchTextChanged(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * The text argument is ignored, and applyFilter reads the EditText itself, so toggling the
     * button and typing share one path.
     */
    fun onSearchTextChanged(text: String?) {
        applyFilter()
    }
    fun refreshAdapter() {
        recycler.adapter?.notifyDataSetChanged()
    }
    /**
     * Sends the whole allowedCoins list under the key allowed_coins rather than only the changes.
     */
    fun saveAllowedCoins() {
        val map = mutableMapOf<String, Any?>()
        map["allowed_coins"] = allowedCoins

        val hopper = HopperSession.getInstance().hopper
        val hopperId = hopper?.id ?: ""
        updateRemoteConfig(hopperId, map)
    }

    fun toggleShowOnlySelected() {
        showOnlySelected = !showOnlySelected
        applyFilter()
    }

    /**
     * Handles four cases: selected-only mode on or off, each with or without search text. Search
     * is case-insensitive by substring, so "eth" keeps both "ETH" and "seth". The selected-only
     * membership test compares the symbol exactly as it appears in allCoins. Each branch reassigns
     * displayedCoins and then rebuilds the adapter.
     */
    fun applyFilter() {
        if(showOnlySelected) {
            showOnlySelectedImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
            val searchText = syncronizeAllowedCoinsSearchTextEdit.text.toString()
            if(searchText != "") {
                displayedCoins = allCoins.filter { it.first.lowercase().contains(searchText.lowercase()) && allowedCoins.contains(it.first) }.toMutableList()
                populateAdapter()
            } else {
                displayedCoins = allCoins.filter { allowedCoins.contains(it.first) }.toMutableList()
                populateAdapter()
            }
        } else {
            showOnlySelectedImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
            val searchText = syncronizeAllowedCoinsSearchTextEdit.text.toString()
            if(searchText != "") {
                displayedCoins = allCoins.filter { it.first.lowercase().contains(searchText.lowercase()) }.toMutableList()
                populateAdapter()
            } else {
                displayedCoins = allCoins.toMutableList()
                populateAdapter()
            }
        }
    }
}
