package com.mellavel.screens.edit_hopper.base_config.coins_and_amounts

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R
import alert.AlertDialogManager
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import dialog.DialogType
import app.format.NumberFormatter
import app.onboarding.model.TitleValueItem
import app.progress.CallbackGate
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.allowed_coins.activity.EditHopperCoinsAndAmountsAllowedCoinsActivity
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.base_currency.activity.EditHopperCoinsAndAmountsBaseCurrencyActivity
import screens.edit_hopper.positions.PositionsAdapter
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class PositionsEditHopperCoinsAndAmountsActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    var collectCurrency = ""
    var allowedCoins = ""
    var percBuyAmount = ""
    var minBuyAmount = ""
    var minBuyAmountForce: String = ""
    var maxAmountAllocated = ""
    var estimatedBuyAmount = ""
    var hopperId = ""

    private fun saveConfig(hopperId: String, config: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, config) { hopper, error ->
                LoaderManager.getInstance().dismissLoader()

                if (error != null) {
                    print(error)
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.log(error.errMessage ?: "")

                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@PositionsEditHopperCoinsAndAmountsActivity,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close),
                        callback = {}
                    )

                    // On error the screen stays open, so the edits are kept for another try.
                    return@updateConfig
                }

                // The success dialog is posted to the main thread. Pressing OK closes the screen.
                CoroutineScope(Dispatchers.Main).launch {
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@PositionsEditHopperCoinsAndAmountsActivity,
                            getString(R.string.settings_save_success),
                            getString(R.string.ok),
                            getString(R.string.ok),
                            callback = {
                                finish()
                            }
                        )
                    }
                }
            }
        }
    }

    private fun buildInitialSummaryItems(): ArrayList<TitleValueItem> {
        val items = ArrayList<TitleValueItem>()
        // Splitting "" still yields one empty entry, so an empty string is counted as 0 coins.
        // "BTC||ETH" counts as 2.
        val allowedCoinsList = allowedCoins.split("||")
        val allowedCoinsCount = if (allowedCoins == "") 0 else allowedCoinsList.size

        val itemQuoteCurrency = TitleValueItem(getString(R.string.quote_currency), collectCurrency, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemAllowedCoins = TitleValueItem(getString(R.string.allowed_coins), allowedCoinsCount.toString(), PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemGlobalMaxCoins = TitleValueItem(getString(R.string.perc_buy_amount), percBuyAmount, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemMinAmountPerOrder = TitleValueItem(getString(R.string.min_amount_per_order), minBuyAmount, PositionsAdapter.VIEW_TYPE_REGULAR)

        // This refreshes estimatedBuyAmount before the row is built. buildSummaryItems skips this
        // step and shows whatever value was last stored, for example through "est_buy_amount".
        updateEstimatedBuyAmount()

        val itemEstBuyAmount = TitleValueItem(getString(R.string.estimated_buy_amount), estimatedBuyAmount, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemForceMinBuy = TitleValueItem(getString(R.string.force_minimum_buy_amount_info), minBuyAmountForce, PositionsAdapter.VIEW_TYPE_SWITCH)

        val itemMaxAmountAllocated = TitleValueItem(getString(R.string.max_amount_allocated), maxAmountAllocated, PositionsAdapter.VIEW_TYPE_REGULAR)

        // The order added here is the order of the rows on screen.
        items.add(itemQuoteCurrency)
        items.add(itemAllowedCoins)
        items.add(itemGlobalMaxCoins)
        items.add(itemMinAmountPerOrder)
        items.add(itemEstBuyAmount)
        items.add(itemForceMinBuy)
        items.add(itemMaxAmountAllocated)

        return items
    }

    fun buildSummaryItems(): ArrayList<TitleValueItem> {
        val items = ArrayList<TitleValueItem>()
        val allowedCoinsList = allowedCoins.split("||")
        val allowedCoinsCount = if (allowedCoins == "") 0 else allowedCoinsList.size

        val itemQuoteCurrency = TitleValueItem(getString(R.string.quote_currency), collectCurrency, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemAllowedCoins = TitleValueItem(getString(R.string.allowed_coins), allowedCoinsCount.toString(), PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemGlobalMaxCoins = TitleValueItem(getString(R.string.perc_buy_amount), percBuyAmount, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemMinAmountPerOrder = TitleValueItem(getString(R.string.min_amount_per_order), minBuyAmount, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemEstBuyAmount = TitleValueItem(getString(R.string.estimated_buy_amount), estimatedBuyAmount, PositionsAdapter.VIEW_TYPE_REGULAR)
        val itemForceMinBuy = TitleValueItem(getString(R.string.force_minimum_buy_amount_info), minBuyAmountForce, PositionsAdapter.VIEW_TYPE_SWITCH)

        val itemMaxAmountAllocated = TitleValueItem(getString(R.string.max_amount_allocated), maxAmountAllocated, PositionsAdapter.VIEW_TYPE_REGULAR)

        items.add(itemQuoteCurrency)
        items.add(itemAllowedCoins)
        items.add(itemGlobalMaxCoins)
        items.add(itemMinAmountPerOrder)
        items.add(itemEstBuyAmount)
        items.add(itemForceMinBuy)
        items.add(itemMaxAmountAllocated)

        return items
    }

    fun openAllowedCoins() {
        val intent = Intent(this, EditHopperCoinsAndAmountsAllowedCoinsActivity::class.java)
        // An existing instance of the target screen is brought to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        intent.putExtra("hopper_id", hopperId)

        startActivity(intent)
    }

    fun openBaseCurrency() {
        val intent = Intent(this, EditHopperCoinsAndAmountsBaseCurrencyActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        intent.putExtra("hopper_id", hopperId)

        startActivity(intent)
    }

    fun initRecyclerView() {
        recyclerView = findViewById(R.id.prideNexCoinsAndAmountsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = PositionsAdapter(this,this.buildInitialSummaryItems())
        recyclerView.adapter = adapter
    }

    fun saveSettings() {
        // allowed_coins is not sent from here. Optional keys are left out when empty, so the empty
        // value is not saved.
        val configMap = mutableMapOf<String, Any>()
        configMap["collect_currency"] = collectCurrency
        configMap["perc_buy_amount"] = percBuyAmount
        configMap["min_buy_amount"] = minBuyAmount

        if (minBuyAmountForce != "") { configMap["min_buy_amount_force"] = minBuyAmountForce }
        if (maxAmountAllocated != "") { configMap["max_amount_allocated"] = maxAmountAllocated }

        // The intent's hopper id wins. Otherwise the session hopper id is used, or "" if there is
        // none.
        if (this.hopperId != "") {
            saveConfig(this.hopperId, configMap)
        } else {
            saveConfig(HopperSession.sessionHolder.instance.hopper?.id ?: "", configMap)
        }
    }

    fun loadSettings() {
        collectCurrency = HopperConfigStore.getInstance().values["collect_currency"] as String? ?: ""
        // The currency is stored uppercase for display and is sent back in that form on save.
        collectCurrency = collectCurrency.uppercase()

        allowedCoins = HopperConfigStore.getInstance().values["allowed_coins"] as String? ?: ""
        percBuyAmount = HopperConfigStore.getInstance().values["perc_buy_amount"] as String? ?: ""
        minBuyAmount = HopperConfigStore.getInstance().values["min_buy_amount"] as String? ?: ""
        minBuyAmountForce = HopperConfigStore.getInstance().values["min_buy_amount_force"] as String? ?: ""
        maxAmountAllocated = HopperConfigStore.getInstance().values["max_amount_allocated"] as String? ?: ""
    }

    fun loadHopperIdFromIntent() {
        val extras = intent
        this.hopperId = extras.getStringExtra("hopper_id") ?: ""
    }

    fun setupClickListeners() {
        val backButton = findViewById<ConstraintLayout>(R.id.prideNexCoinsAndAmountsBackButton)
        backButton.setOnClickListener { finish() }

        val saveButton = findViewById<TextView>(R.id.prideNexCoinsAndAmountsSaveButton)
        saveButton.setOnClickListener { saveSettings() }
    }

    fun updateField(type: String, value: String) { 
        // value must not be empty, since first() throws on an empty string. A leading separator
        // gets a zero, so ".5" becomes "0.5" and ",5" becomes "0,5".
        val safeValue = if (value.first() == '.' || value.first() == ',') { "0$value" } else value

        when (type) {
            "collect_currency" -> collectCurrency = safeValue
            "allowed_coins" -> allowedCoins = safeValue
            "perc_buy_amount" -> percBuyAmount = safeValue
            "min_buy_amount" -> minBuyAmount = safeValue
            "max_amount_allocated" -> maxAmountAllocated = safeValue
            "min_buy_amount_force" -> minBuyAmountForce = safeValue
            "est_buy_amount" -> estimatedBuyAmount = safeValue
        }

        // A new adapter is built on every field change so all rows reflect the updated values.
        val adapter = PositionsAdapter(this, buildSummaryItems())

        recyclerView.swapAdapter(adapter, false)
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.positions_edit_hopper_coins_and_amounts_activity)
        setupClickListeners()
        loadHopperIdFromIntent()
    }

    override fun onStart() {
        super.onStart()
        // loadData runs on every start, so values are reloaded when the allowed coins or base
        // currency screens return.
        loadData()
    }

    fun updateEstimatedBuyAmount() {
        val hopperSession = HopperSession.sessionHolder.instance
        val config = hopperSession.config

        if (config != null) {
            val percBuyAmount = (config.perc_buy_amount ?: "0.0").toDouble()
            val maxAmountAllocated = (config.max_amount_allocated ?: "0.0").toDouble()
            var estBuyAmount: Double

            var minBuyAmount = (config.min_buy_amount ?: "0.0").toDouble()
            // With no hopper in the session, the total defaults to 1.0.
            val totalCurrencyFromHopper = hopperSession.hopper?.totalCurrency ?: "1.0"
            val totalCurrency = (totalCurrencyFromHopper).toDouble()

            // Example: total 500, max allocated 1000 and 10 percent give 50. If
            // min_buy_amount_force is "1" and the minimum is 60, the estimate becomes 60.
            if (totalCurrency < maxAmountAllocated) {
                estBuyAmount = totalCurrency * (percBuyAmount / 100.0)
                val minBuyAmountForce = config.min_buy_amount_force ?: ""

                if (minBuyAmountForce == "1" && estBuyAmount < minBuyAmount) { estBuyAmount = minBuyAmount }

            } else if (maxAmountAllocated == 0.0) {
                estBuyAmount = totalCurrency * (percBuyAmount / 100.0)
                val minBuyAmountForce = config.min_buy_amount_force ?: ""

                if (minBuyAmountForce == "1" && estBuyAmount < minBuyAmount) { estBuyAmount = minBuyAmount }
            } else {
                // Example: max allocated 200, total 500 and 10 percent give 20, based on the cap
                // rather than the total.
                estBuyAmount = maxAmountAllocated * (percBuyAmount / 100.0)
                if (config.min_buy_amount_force == "1" && estBuyAmount < minBuyAmount && this.minBuyAmount != "") { estBuyAmount = this.minBuyAmount.toDouble() }
            }

            val amountFormatted = "${NumberFormatter.formatDecimal(estBuyAmount)} ${config.collect_currency?.uppercase() ?: "-"}"
            this.estimatedBuyAmount = amountFormatted
        }
    }

    /**
     * The gate is acquired before the fetch and released on both error and success, so the
     * scheduled block always runs. On error, the session config keeps its earlier value.
     */
    fun loadData() {
        val group = CallbackGate()

        LoaderManager.getInstance().showLoader(this)

        //fetch config
        group.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getConfig(HopperSession.sessionHolder.instance.hopper?.id ?: "") { config, error ->
                if (error != null) {
                    print(error)
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.log("Get Config Edit Hopper " + error.errMessage)
                }
                else { HopperSession.sessionHolder.instance.config = config }
                group.release()
            }
        }

        group.schedule {
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()

                // Fields must be loaded before initRecyclerView, because the initial summary reads
                // them.
                loadSettings()
                initRecyclerView()
            }
        }
    }
}
