package com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.allowed_coins.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import alert.AlertDialogManager

import app.analytics.HopperSession

import app.auth.LoaderManager

import dialog.DialogType

import currency.picker.CoinSelectionAdapter

import config.HopperConfigStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import recyclertouch.RecyclerTouchListener

import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

class EditHopperCoinsAndAmountsAllowedCoinsActivity : BaseActivity() {

    lateinit var recycler: RecyclerView
    lateinit var saveButton: TextView
    lateinit var backButton: ImageView

    var allCoins = mutableListOf<String>()
    var selectedPairs = mutableListOf<Pair<String, String>>()
    /**
     * A copy of the stored list, so toggles here leave the shared config untouched until a save
     * succeeds.
     */
    val allowedCoins = HopperConfigStore.instance.config?.allowed_coins?.toMutableList() ?: mutableListOf()

    var hopperId = ""

    fun saveAllowedCoins() {
        val map = LinkedHashMap<String, Any>()
        map.put("allowed_coins", allowedCoins)

        // An empty string means the intent carried no "hopper_id" extra.
        if (hopperId != "") {
            updateAllowedCoins(hopperId, map)
            return
        }

        // No id passed in the intent: fall back to the currently selected hopper
        updateAllowedCoins(HopperSession.instance.hopper?.id ?: "", map)
    }

    private fun updateAllowedCoins(hopperId: String, settings: Map<String, Any>) {
        val activityInstance = this

        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, settings) { settings, err ->
                LoaderManager.getInstance().dismissLoader()
                err?.let {
                    print(it)
                    FirebaseCrashlytics.getInstance().log("Error updating allowed coins config: ${it.errMessage}")
                    // The dialog is shown on the main dispatcher because this callback runs from
                    // the IO coroutine.
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            activityInstance,
                            it.errMessage ?: "",
                            "Close",
                            "Close",
                            { _ -> }
                        )
                    }
                }?: run {
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            activityInstance,
                            getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            // The store is updated only after the success dialog is confirmed. The
                            // settings entry holds the list joined by "||", so ["BTC", "ETH"]
                            // becomes "BTC||ETH".
                            HopperConfigStore.instance.settings["allowed_coins"] = allowedCoins.joinToString(separator = "||")
                            HopperConfigStore.instance.config?.allowed_coins = allowedCoins
                            activityInstance.finish()
                        }
                    }
                }
            }
        }
    }

    fun setupListeners() {
        saveButton.setOnClickListener {
            saveAllowedCoins()
        }

        backButton.setOnClickListener {
            onBackPressed()
        }
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.addOnItemTouchListener(RecyclerTouchListener(this, recycler, object : RecyclerTouchListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // The row position indexes selectedPairs. This works because allCoins is built
                // from selectedPairs in the same sorted order, so row N in both lists is the same
                // coin.
                val coin = selectedPairs[position].first
                // Tapping a row toggles that coin in the allowed list, then the adapter is rebuilt
                // to show the change.
                if (allowedCoins.contains(coin.uppercase())) {
                    allowedCoins.remove(coin.uppercase())
                } else {
                    allowedCoins.add(coin.uppercase())
                }
                updateAdapter()
            }

            override fun onItemLongPress(view: View?, position: Int) {
            }
        }))
    }

    fun updateAdapter() {
        val adapter = CoinSelectionAdapter(allCoins, allowedCoins, this)
        recycler.swapAdapter(adapter, false)
    }

    fun bindViews() {
        recycler = findViewById(R.id.prideNexCoinsAndAmountsAllowedCoinsRecyclerView)
        saveButton = findViewById(R.id.prideNexCoinsAndAmountsAllowedCoinsSaveButton)
        backButton = findViewById(R.id.prideNexCoinsAndAmountsAllowedCoinsBackButton)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_coins_and_amounts_allowed_coins)

        // This must run first, because saveAllowedCoins uses hopperId to choose which hopper to
        // update.
        readHopperId()
        bindViews()
        setupRecycler()
        // This first adapter has no rows yet. loadBaseCurrency fills allCoins and builds it again.
        updateAdapter()
        setupListeners()
        loadBaseCurrency()
    }

    fun readHopperId() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun loadBaseCurrency() {
        val activityInstance = this

        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            // The exchange and base currency come from the session hopper, not from hopperId. Both
            // are empty strings when no hopper is set.
            val exchange: String = HopperSession.instance.hopper?.exchange ?: ""
            val baseCurrency: String = HopperSession.instance.hopper?.baseCurrency ?: ""

            PelmelixExchange.getBaseCurrencyFromExchange(exchange, baseCurrency) { result, err ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    err?.let {
                        print(it)
                        FirebaseCrashlytics.getInstance().log("Error fetching base currency: ${it.errMessage}")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            activityInstance,
                            it.errMessage ?: "",
                            "Close",
                            "Close",
                            { _ -> }
                        )
                    }?: run {
                        // A null result with no error gives an empty list and an empty screen.
                        activityInstance.selectedPairs = result?.toList()?.toMutableList() ?: mutableListOf()
                        allCoins.clear()

                        // Sorting happens before allCoins is filled, so the two lists stay in the
                        // same order that row taps rely on.
                        activityInstance.selectedPairs.sortBy { it.first }

                        for (coin in activityInstance.selectedPairs) {
                            allCoins.add(coin.first)
                        }
                        updateAdapter()
                    }
                }
            }
        }
    }
}
