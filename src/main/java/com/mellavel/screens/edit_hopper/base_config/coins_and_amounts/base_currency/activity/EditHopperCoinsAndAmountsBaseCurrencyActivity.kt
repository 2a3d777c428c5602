package com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.base_currency.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.analytics.HopperSession
import app.auth.LoaderManager
import app.coin.CoinSelectAdapter
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import config.HopperConfigStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import recyclertouch.RecyclerTouchListener

import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

class EditHopperCoinsAndAmountsBaseCurrencyActivity : BaseActivity() {
    var hopperId = ""
    lateinit var recycler: RecyclerView
    var coinCodes = mutableListOf<String>()
    var coinEntries = mutableListOf<Pair<String, String>>()
    /**
     * Read once when the activity is created, uppercased; empty when no config is loaded, which
     * leaves nothing selected.
     */
    var collectCurrency =
        (HopperConfigStore.getInstance().getConfig()?.collect_currency ?: "").uppercase()

    lateinit var saveButton: TextView
    lateinit var backButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_coins_and_amounts_base_currency)
        // bindViews must run before setupRecyclerView and updateAdapter, which read the lateinit
        // views. The first updateAdapter shows an empty list until loadBaseCurrencies fills it.
        loadHopperId()
        bindViews()
        setupRecyclerView()
        updateAdapter()
        bindClickListeners()
        loadBaseCurrencies()
    }

    fun loadHopperId() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun bindViews() {
        recycler = findViewById(R.id.prideNexCoinsAndAmountsBaseCurrencyRecyclerView)
        saveButton = findViewById(R.id.prideNexCoinsAndAmountsBaseCurrencySaveButton)
        backButton = findViewById(R.id.prideNexCoinsAndAmountsBaseCurrencyBackButton)
    }

    fun setupRecyclerView() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.addOnItemTouchListener(RecyclerTouchListener(
                this,
                recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // coinEntries and coinCodes are built in the same sorted order, so a row
                        // position indexes both lists.
                        collectCurrency = coinEntries[position].first
                        updateAdapter()
                    }

                    override fun onItemLongPress(view: View?, position: Int) {}
                }))
    }

    fun updateAdapter() {
        // A new adapter is built on every selection change because the selected code is passed in
        // at construction; false keeps existing views rather than recycling them all.
        recycler.swapAdapter(
            CoinSelectAdapter(coinCodes, collectCurrency, this),
            false
        )
    }

    fun bindClickListeners() {
        saveButton.setOnClickListener { onSaveClicked() }
        backButton.setOnClickListener { onBackPressed() }
    }

    fun onSaveClicked() {
        val params = mutableMapOf<String, Any>()
        // Only collect_currency is sent in this update.
        params["collect_currency"] = collectCurrency

        // An empty extra falls back to the session hopper; with neither, an empty id is sent.
        if (hopperId != "") {
            saveConfig(hopperId, params)
        } else {
            val currentHopper = HopperSession.accessor.hopper
            saveConfig(currentHopper?.id ?: "", params)
        }
    }

    private fun saveConfig(hopperId: String, params: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, params) { _, error ->
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log("Error updating base currency config: ${error.errMessage}")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@EditHopperCoinsAndAmountsBaseCurrencyActivity,
                        error.errMessage ?: "",
                        "Close",
                        "Close"
                    ) { _: DialogResult ->
                        run {
                            // After a failed save, the local value is written and the screen
                            // closes only when a currency is selected; otherwise the user stays on
                            // this screen.
                            if (collectCurrency.isNotBlank()) {
                                HopperConfigStore.getInstance().getValues()["collect_currency"] =
                                    collectCurrency
                                finish()
                            }
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@EditHopperCoinsAndAmountsBaseCurrencyActivity,
                            getString(R.string.ok),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { _: DialogResult ->
                            run {
                                // Both the raw map and the typed config are updated so readers of
                                // either see the new value, then the hopper is refetched.
                                HopperConfigStore.getInstance().getValues()["collect_currency"] =
                                    collectCurrency
                                HopperConfigStore.getInstance().getConfig()?.collect_currency =
                                    collectCurrency
                                HopperSession.instance.fetchHopper()
                                finish()
                            }
                        }
                    }
                }
            }
        }

    }

    fun loadBaseCurrencies() {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            val currentHopper = HopperSession.accessor.hopper
            val exchangeName = currentHopper?.exchange ?: ""

            PelmelixExchange.getBaseCurrenciesFromExchange(exchangeName) { data, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Error fetching base currencies: ${error.errMessage}")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@EditHopperCoinsAndAmountsBaseCurrencyActivity,
                            error.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)
                        ) { _: DialogResult -> }
                    } else {
                        // Each entry pairs a coin code with its detail map; null data gives an
                        // empty list, not an error.
                        coinEntries = (data?.toList() ?: emptyList()).toMutableList()
                        coinCodes.clear()

                        if (coinEntries.size > 1) {
                            coinEntries.sortBy { it.first }
                        }

                        // coinCodes is cleared and refilled from the sorted entries so the
                        // adapter's rows line up with coinEntries.
                        coinEntries.forEach {
                            coinCodes.add(it.first)
                        }

                        updateAdapter()
                    }
                }
            }
        }
    }

    fun notifyAdapterChanged() {
        recycler.adapter?.notifyDataSetChanged()
    }
}
