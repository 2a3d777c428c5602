package com.mellavel.screens.edit_hopper.base_config.strategy

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.config.strategy.PositionsAdapter
import app.onboarding.model.TitleValueItem
import app.progress.CallbackGate
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.strategy.config_strategy_selection_screen.HopperBaseConfigStrategySelectionScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.AI.General.GetAIs.HopperAPIGetAIsDataItem
import config.HopperConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmeLixAIs
import unnamed.PelmelixHopper
import unnamed.PelmelixStrategy
import unnamed.Strategy

class PositionsEditHopperStrategyActivity : BaseActivity() {

    lateinit var recycler: RecyclerView
    var listItems: ArrayList<TitleValueItem> = arrayListOf()

    var strategy: String = ""
    /**
     * Remembers the last real strategy so it can be restored after "no_strategy" is turned off
     * again.
     */
    var lastStrategy: String = "multiple_ta"
    var numTargetsPerBuy: String = ""
    var minBuyScore: String = "40"
    var minSellScore: String = "40"
    var buyScoreCorrected: String = "0"
    var sellScoreCorrected: String = "0"

    var userStrategies: List<Strategy> = emptyList()
    var marketStrategies: List<Strategy> = emptyList()
    var builtInStrategies: MutableMap<String, String> = mutableMapOf(
        "multiple_ta" to "Built In : Multiple TA",
        "bbands"      to "Built In : Bollinger Bands",
        "no_strategy" to "Built In : No Strategy"
    )
    var aiItems: MutableList<HopperAPIGetAIsDataItem> = arrayListOf()

    var strategyNames: MutableMap<String, String> = mutableMapOf()
    var hopperId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_strategy_activity)
        setupClickListeners()
        readHopperId()
        loadOptions()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so values held only in fields are replaced by the store's values
        // whenever the activity comes back to the foreground.
        restoreFromStore()
        setupRecycler()
    }

    fun onBackClicked(view: View) { finish() }

    fun onSaveClicked(view: View) { saveStrategy() }

    fun loadOptions() {
        val c = CallbackGate()
        LoaderManager.getInstance().showLoader(this)

        // Each acquire is matched by a release in its callback on both the error and success
        // paths.
        c.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixStrategy.getStrategies { strategies, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@PositionsEditHopperStrategyActivity, err.errMessage ?: "", getString(R.string.close), getString(R.string.close)) {}
                } else {
                    userStrategies = strategies ?: emptyList()
                }
                c.release()
            }
        }

        c.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixStrategy.getMarketStrategies { marketStrat, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@PositionsEditHopperStrategyActivity, err.errMessage ?: "", getString(R.string.close), getString(R.string.close)) {}
                } else {
                    marketStrategies = marketStrat ?: emptyList()
                }
                c.release()
            }
        }

        c.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmeLixAIs.getHopperAIs { aiList, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@PositionsEditHopperStrategyActivity, err.errMessage ?: "", getString(R.string.close), getString(R.string.close)) {}
                } else {
                    aiItems = (aiList ?: emptyList()).toMutableList()
                }
                c.release()
            }
        }

        // Runs once all three requests above have completed
        c.schedule {
            // Moves to the main thread because the names are rebuilt and the adapter is swapped
            // here.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                // The prefixes keep ids from different sources apart. The "ai_" prefix is what the
                // AI-only rows and the AI-only save fields look for.
                for (s in userStrategies) {
                    strategyNames["user_${s.id}"] = "User : ${s.name ?: ""}"
                }
                for (s in marketStrategies) {
                    strategyNames["market_${s.id}"] = "Market : ${s.name ?: ""}"
                }
                // Built-in keys stay unprefixed so they match stored values such as "multiple_ta".
                for ((key, title) in builtInStrategies) {
                    strategyNames[key] = title
                }
                for (ai in aiItems) {
                    strategyNames["ai_${ai.id}"] = "AI : ${ai.name ?: ""}"
                }
                refreshAdapter()
            }
        }
    }

    fun setupRecycler() {
        recycler = findViewById(R.id.prideNexStrategyRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        // Shows the stored values straight away. loadOptions calls refreshAdapter again once the
        // names have arrived.
        refreshAdapter()
    }

    fun refreshAdapter() {
        val adapter = PositionsAdapter(this, buildListItems(), strategyNames)
        // Passing true drops the existing row views instead of reusing them with the new adapter.
        recycler.swapAdapter(adapter, true)
    }

    private fun buildListItems(): ArrayList<TitleValueItem> {
        listItems.clear()
        val items = listItems
        items.add(TitleValueItem(getString(R.string.basic_settings), strategy, PositionsAdapter.TYPE_HEADER))
        items.add(TitleValueItem(getString(R.string.sig_only), strategy, PositionsAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.buying), strategy, PositionsAdapter.TYPE_HEADER))
        if (strategy != "no_strategy") {
            var strategyTitle = ""
            for ((key, name) in strategyNames) {
                if (key == strategy) strategyTitle = name
            }
            // The title stays empty until the strategy key shows up in strategyNames, for example
            // before the loads finish.
            items.add(TitleValueItem(getString(R.string.strategy), strategyTitle, PositionsAdapter.TYPE_REGULAR))
        } else {
            // With no strategy set, the strategy row still shows Multiple TA as its title.
            items.add(TitleValueItem(getString(R.string.strategy), "Built In : Multiple TA", PositionsAdapter.TYPE_REGULAR))
        }
        items.add(TitleValueItem(getString(R.string.num_of_targets_buy), numTargetsPerBuy, PositionsAdapter.TYPE_REGULAR))
        // Score rows appear only for AI strategies, and saveStrategy sends the score fields under
        // the same check.
        if (strategy.contains("ai_")) {
            items.add(TitleValueItem(getString(R.string.use_cor_score_buy), buyScoreCorrected, PositionsAdapter.TYPE_SWITCH))
            items.add(TitleValueItem(getString(R.string.min_score_for_buys), minBuyScore, PositionsAdapter.TYPE_REGULAR))
            items.add(TitleValueItem(getString(R.string.selling), strategy, PositionsAdapter.TYPE_HEADER))
            items.add(TitleValueItem(getString(R.string.use_cor_score_sell), sellScoreCorrected, PositionsAdapter.TYPE_SWITCH))
            items.add(TitleValueItem(getString(R.string.min_score_for_sells), minSellScore, PositionsAdapter.TYPE_REGULAR))
        }
        return listItems
    }

    fun setStrategyValue(type: String, value: String) {
        // The value must not be empty, because first() throws on an empty string. A leading
        // decimal separator gets a zero prepended, so ".5" becomes "0.5" and ",5" becomes "0,5".
        val newValue = if (value.first() == '.' || value.first() == ',') "0$value" else value
        when (type) {
            "strategy"              -> { strategy = newValue; lastStrategy = newValue }
            "strategy_check"        -> { strategy = if (newValue == "some_strategy") lastStrategy else newValue }
            "num_targets_per_buy"   -> numTargetsPerBuy = newValue
            "min_buy_score"         -> minBuyScore = newValue
            "buy_score_corrected"   -> buyScoreCorrected = newValue
            "min_sell_score"        -> minSellScore = newValue
            "sell_score_corrected"  -> sellScoreCorrected = newValue
        }
        refreshAdapter()
    }

    fun saveStrategy() {
        val config = mutableMapOf<String, Any>()
        config["strategy"] = if (strategy == "no_strategy") "no_strategy" else strategy
        config["num_targets_per_buy"] = numTargetsPerBuy

        if (strategy.contains("ai_")) {
            config["buy_score_corrected"] = buyScoreCorrected
            config["sell_score_corrected"] = sellScoreCorrected
            // Corrected scores use the 1..100 scale, raw scores the -1..1 scale
            if (buyScoreCorrected == "1") {
                // Bounds are inclusive. A corrected score outside 1..100 is sent as "40", and a
                // raw score outside -1..1 is sent as "0.4", so "1.5" becomes "0.4".
                if (minBuyScore.toDouble() >= 1 && minBuyScore.toDouble() <= 100)
                    config["min_buy_score"] = minBuyScore else config["min_buy_score"] = "40"
            } else {
                if (minBuyScore.toDouble() >= -1 && minBuyScore.toDouble() <= 1)
                    config["min_buy_score"] = minBuyScore else config["min_buy_score"] = "0.4"
            }
            if (sellScoreCorrected == "1") {
                if (minSellScore.toDouble() >= 1 && minSellScore.toDouble() <= 100)
                    config["min_sell_score"] = minSellScore else config["min_sell_score"] = "40"
            } else {
                if (minSellScore.toDouble() >= -1 && minSellScore.toDouble() <= 1)
                    config["min_sell_score"] = minSellScore else config["min_sell_score"] = "0.4"
            }
        }

        val filteredConfig = mutableMapOf<String, Any>()
        for ((k, v) in config) {
            if (v is String) {
                if (v == "") continue
                filteredConfig[k] = v
            } else {
                filteredConfig[k] = v
            }
        }

        // The "hopper_id" extra takes precedence. Otherwise the session's hopper id is used, and
        // an empty string if there is none.
        val id = if (hopperId != "") hopperId else HopperSession.getInstance().getHopper()?.id ?: ""
        sendConfigUpdate(id, filteredConfig)
    }

    private fun sendConfigUpdate(hopperKey: String, config: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperKey, config) { _, err ->
                LoaderManager.getInstance().dismissLoader()
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@PositionsEditHopperStrategyActivity, err.errMessage ?: "", getString(R.string.close), getString(R.string.close)) {}
                } else {
                    // Tapping OK on the success dialog closes the screen.
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(DialogType.SUCCESS, this@PositionsEditHopperStrategyActivity, getString(R.string.successfully_updated), getString(R.string.ok), getString(R.string.ok)) { finish() }
                    }
                }
            }
        }
    }

    fun readHopperId() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun setupClickListeners() {
        findViewById<ConstraintLayout>(R.id.prideNexStrategyBackButton).setOnClickListener {
            onBackClicked(it)
        }
        findViewById<TextView>(R.id.prideNexStrategySaveButton).setOnClickListener {
            onSaveClicked(it)
        }
    }

    fun openStrategySelection() {
        val intent = Intent(this, HopperBaseConfigStrategySelectionScreen::class.java)
        // Passes the current key so the picker can show the current selection.
        intent.putExtra("selected_strategy_key", strategy)
        startActivity(intent)
    }

    fun restoreFromStore() {
        strategy = HopperConfigStore.getInstance().getValues()["strategy"] ?: ""
        lastStrategy = HopperConfigStore.getInstance().getValues()["strategy"] ?: ""
        // A stored "none" is mapped to "no_strategy" so that it matches the built-in key used
        // everywhere else in this screen.
        if (strategy == "none") {
            strategy = "no_strategy"
            lastStrategy = "no_strategy"
        }
        // A stored "no_strategy" or an empty value leaves nothing to restore, so Multiple TA
        // becomes the fallback.
        if (lastStrategy == "" || lastStrategy == "no_strategy") lastStrategy = "multiple_ta"
        numTargetsPerBuy = HopperConfigStore.getInstance().getValues()["num_targets_per_buy"] ?: ""
        minBuyScore = HopperConfigStore.getInstance().getValues()["min_buy_score"] ?: "0"
        minSellScore = HopperConfigStore.getInstance().getValues()["min_sell_score"] ?: "0"
        buyScoreCorrected = HopperConfigStore.getInstance().getValues()["buy_score_corrected"] ?: "0"
        sellScoreCorrected = HopperConfigStore.getInstance().getValues()["sell_score_corrected"] ?: "0"

        if (minBuyScore == "") minBuyScore = "0"
        if (minSellScore == "") minSellScore = "0"
        if (buyScoreCorrected == "") buyScoreCorrected = "0"
        if (sellScoreCorrected == "") sellScoreCorrected = "0"

        // Out-of-range stored scores are reset on load. Corrected scores above 100 or below 0
        // become "40", so "150" becomes "40". Raw scores outside -1..1 become "0.4", so "2.5"
        // becomes "0.4".
        if (strategy.contains("ai_")) {
            if (buyScoreCorrected == "1") {
                if (minBuyScore.toDouble() > 100) minBuyScore = "40"
                else if (minBuyScore.toDouble() < 0) minBuyScore = "40"
            } else {
                if (minBuyScore.toDouble() > 1) minBuyScore = "0.4"
                else if (minBuyScore.toDouble() < -1) minBuyScore = "0.4"
            }
            if (sellScoreCorrected == "1") {
                if (minSellScore.toDouble() > 100) minSellScore = "40"
                else if (minSellScore.toDouble() < 0) minSellScore = "40"
            } else {
                if (minSellScore.toDouble() > 1) minSellScore = "0.4"
                else if (minSellScore.toDouble() < -1) minSellScore = "0.4"
            }
        }
    }
}
