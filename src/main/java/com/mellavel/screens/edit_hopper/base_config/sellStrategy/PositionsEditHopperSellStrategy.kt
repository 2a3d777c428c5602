package com.mellavel.screens.edit_hopper.base_config.sellStrategy

import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.BaseActivity
import com.mellavel.R

import app.onboarding.model.TitleValueItem
import app.analytics.HopperSession
import config.HopperConfigStore
import app.auth.LoaderManager
import alert.AlertDialogManager
import dialog.DialogType
import bindViews.SellStrategyAdapter
import unnamed.PelmelixHopper

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PositionsEditHopperSellStrategy : BaseActivity() {

    var items = ArrayList<TitleValueItem>()
    lateinit var recycler: RecyclerView

    var sellWithStrategy = ""
    var holdAssets = ""
    var sellInProfit = ""
    var sellInProfitPercentage = ""

    var hopperId = ""
    var saveSettings = mutableMapOf<String, Any>()

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_sell_strategy_activity)

        setupClickListeners()
        loadHopperIdFromIntent()
        // Loaded from the store once, so unsaved edits survive a stop and start.
        loadSettings()
    }

    override
    fun onStart() {
        super.onStart()

        setupRecycler()
    }

    fun loadSettings() {
        val editConfig = HopperConfigStore.instance
        // Only this setting defaults to "0"; the others default to empty.
        sellWithStrategy = editConfig.values["sell_with_strategy"] as String? ?: "0"
        holdAssets = editConfig.values["hold_assets"] as String? ?: ""
        sellInProfit = editConfig.values["strategy_sell_in_profit"] as String? ?: ""
        sellInProfitPercentage = editConfig.values["strategy_sell_in_profit_percentage"] as String? ?: ""
    }

    fun loadHopperIdFromIntent() {
        hopperId = intent.getStringExtra("hopper_id").orEmpty()
    }

    fun setupClickListeners() {
        findViewById<ConstraintLayout>(R.id.prideNexSellStrategyBackButton)
            .setOnClickListener { finish() }

        findViewById<TextView>(R.id.prideNexSellStrategySaveButton)
            .setOnClickListener { saveSettings() }
    }

    fun setupRecycler() {
        recycler = findViewById(R.id.prideNexSellStrategyRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = SellStrategyAdapter(this, generateList())
    }

    private fun generateList(): ArrayList<TitleValueItem> {
        // The same list is rebuilt on every update, so it is cleared first to avoid duplicate
        // rows.
        items.clear()
        items.add(TitleValueItem(
            getString(R.string.sell_based_stragey),
            sellWithStrategy, 3))
        items.add(TitleValueItem(
            getString(R.string.sell_in_profit),
            sellInProfit, 3))
        items.add(TitleValueItem(
            getString(R.string.minimum_profit_sell_strategy),
            sellInProfitPercentage, 2))
        items.add(TitleValueItem(
            getString(R.string.hold_when_target_same),
            holdAssets, 3))
        return items
    }

    fun updateConfigValue(type: String, value: String) {
        // A value starting with a decimal separator gets a leading zero
        val setVal = if (value.first() == '.' || value.first() == ',') "0$value" else value
        // An unknown type changes no field, but the list is still rebuilt.
        when (type) {
            "sell_with_strategy"               -> sellWithStrategy = setVal
            "strategy_sell_in_profit"          -> sellInProfit = setVal
            "strategy_sell_in_profit_percentage" -> sellInProfitPercentage = setVal
            "hold_assets"                      -> holdAssets = setVal
        }
        val adapter = SellStrategyAdapter(this, generateList())
        // Passing false keeps the existing views instead of recycling them all.
        recycler.swapAdapter(adapter, false)
    }

    fun saveSettings() {
        // Toggles are held as strings and sent as 1 or 0; only "1" counts as on, so "0", "" or any
        // other text becomes 0.
        saveSettings["sell_with_strategy"] = if (sellWithStrategy == "1") 1 else 0
        saveSettings["hold_assets"] = if (holdAssets == "1") 1 else 0
        saveSettings["strategy_sell_in_profit"] = if (sellInProfit == "1") 1 else 0
        // The percentage is sent as a number, so "2.5" becomes 2.5.
        val percentage = sellInProfitPercentage.replace(',', '.').toDoubleOrNull()
        if (percentage != null) {
            saveSettings["strategy_sell_in_profit_percentage"] = percentage
        } else {
            saveSettings.remove("strategy_sell_in_profit_percentage")
        }

        // A missing intent extra leaves this empty, and the session's selected hopper is used
        // instead. If that is absent too, an empty id is sent.
        if (hopperId != "") {
            saveConfig(hopperId, saveSettings)
        } else {
            saveConfig(HopperSession.instance.hopper?.id ?: "", saveSettings)
        }
    }

    private fun saveConfig(hopperId: String, data: Map<String, Any>) {
        LoaderManager.instance.showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, data) { it, err ->
                LoaderManager.instance.dismissLoader()
                if (err == null) {
                    // The network call runs on IO, so the success dialog is shown on Main.
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.instance.show(
                            DialogType.SUCCESS, this@PositionsEditHopperSellStrategy,
                            getString(R.string.successfully_updated), getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            // The screen closes only after the user confirms the success dialog.
                            finish()
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    AlertDialogManager.instance.show(
                        DialogType.ERROR, this@PositionsEditHopperSellStrategy,
                        err.errMessage ?: "", getString(R.string.close),
                        getString(R.string.close)
                    ) { }
                    print(err)
                }
            }
        }
    }
}
