package com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.copyhopper.adapter.CopyHopperExchangeAdapter
import app.copyhopper.items.ApiViewType
import app.copyhopper.types.CopyHopperCellType
import config.HopperConfigStore
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.screens.select_hopper_screen.screen.CopyHopperSelectHopperScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import unnamed.Exchange
import unnamed.HopperConfig

/**
 * Edits the exchange and API settings of a hopper. Edits collect in fields, and only non-empty or
 * changed keys are sent through updateConfig.
 */
class CopyHopperExchangeScreen : BaseActivity() {
    lateinit var saveButton: ConstraintLayout
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView

    lateinit var config: HopperConfig

    var exchangeCells = arrayListOf<ApiViewType>()
    var fields = mutableMapOf<String, String>()

    var hopperId = ""
    var paperTrading = "0"
    var copyText = ""
    var loadApiFrom = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_exchange_screen_activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // load_api_from lives in shared TradingSettings, so it is cleared here to keep it from
        // leaking into the next screen that reads it.
        TradingSettings.instance.extraParams["load_api_from"] = ""
    }

    /**
     * Runs on every return to the foreground, including coming back from
     * CopyHopperSelectHopperScreen, so stored values and load_api_from are read again. isDemoMode
     * must be set before loadExchangeData builds the cells.
     */
    override fun onStart() {
        super.onStart()
        bindViews()
        readHopperIdExtra()
        loadStoredValues()
        loadExchangeData()
        bindListeners()
    }

    fun bindViews() {
        saveButton = findViewById(R.id.welvoRiaExchangeSaveButton)
        backButton = findViewById(R.id.welvoRiaExchangeBackButton)
        recycler = findViewById(R.id.welvoRiaExchangeRecyclerView)
    }

    fun readHopperIdExtra() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    /**
     * Keys missing from the store become "", which saveSettings treats as unchanged.
     */
    fun loadStoredValues() {
        val stored = HopperConfigStore.instance.settings
        fields["exchange"] = stored["exchange"] ?: ""
        fields["paper_trading"] = stored["paper_trading"] ?: ""
        fields["api_key"] = stored["api_key"] ?: ""
        fields["api_secret"] = stored["api_secret"] ?: ""
        fields["api_passphrase"] = stored["api_passphrase"] ?: ""
        fields["gdax_api_passphrase"] = stored["gdax_api_passphrase"] ?: ""
        fields["extra_api_key"] = stored["extra_api_key"] ?: ""
        fields["extra_api_secret"] = stored["extra_api_secret"] ?: ""
        fields["gdax_post_only"] = stored["gdax_post_only"] ?: ""
        fields["ticker_type"] = stored["ticker_type"] ?: ""

        TradingSettings.instance.tickerTypeLabel = fields["ticker_type"] ?: ""
        loadApiFrom = (TradingSettings.instance.extraParams["load_api_from"] as String?) ?: ""
        // A non-empty load_api_from in extraParams takes precedence over the stored one.
        if (loadApiFrom != "") {
            fields["load_api_from"] = (TradingSettings.instance.extraParams["load_api_from"] as String?) ?: ""
        } else {
            fields["load_api_from"] = stored["load_api_from"] ?: ""
        }
        paperTrading = stored["paper_trading"] ?: ""
        // Demo mode is on only when the stored value is exactly "1". An empty or missing value
        // means live.
        TradingSettings.instance.isDemoMode = paperTrading == "1"
    }

    fun loadExchangeData() {
        // Replaces the value read from the intent extra with the session hopper's id. It is empty
        // when no hopper is in session.
        hopperId = HopperSession.accessor.getInstance().hopper?.id ?: ""

        // This request runs alongside the exchanges request below. The whitelist cell appears once
        // notes is filled, and cells already built are rebuilt when it arrives.
        TradingSettings.instance.notes = ""
        val whitelistHopperId = hopperId.toIntOrNull()
        if (whitelistHopperId != null) CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getHopperIPWhitelist(
                whitelistHopperId,
                HopperSession.accessor.getInstance().hopper?.exchange ?: ""
            ) { whiteListIps, hopperErrorException ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (hopperErrorException != null) {
                        // On failure the text copied to the clipboard becomes the literal string
                        // "null".
                        copyText = "null"
                    } else if (whiteListIps != null) {
                        copyText = whiteListIps.ips ?: ""
                        TradingSettings.instance.notes = whiteListIps.ips ?: ""
                        if (recycler.adapter != null) setupCopyAdapter()
                    } else {
                        Log.i("whiteListIpValue", "null")
                    }
                }
            }
        }
        LoaderManager.getInstance().showLoader(this@CopyHopperExchangeScreen)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { exchanges, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance().log("Get Exchange Edit Hopper ${error.errMessage}")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@CopyHopperExchangeScreen,
                            error.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)
                        ) { }
                    } else {
                        // A null list is stored as empty, so no exchange matches and no API cells
                        // are added.
                        HopperConfigStore.instance.exchanges = (exchanges ?: listOf()).toMutableList()
                        setupCopyAdapter()
                    }
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }

    fun bindListeners() {
        saveButton.setOnClickListener(::onSaveClicked)
        backButton.setOnClickListener(::onBackClicked)
    }

    private fun onSaveClicked(view: View) {
        saveSettings()
    }

    private fun onBackClicked(view: View) {
        // Drops a pending hopper selection so it is not applied on the next visit.
        TradingSettings.instance.extraParams["load_api_from"] = ""
        finish()
    }

    fun openSelectHopper() {
        startActivity(Intent(this, CopyHopperSelectHopperScreen::class.java))
    }

    fun onHopperSelected(hopperId: String) {
        // Stored where the select screen leaves its choice, which the cells and saveSettings read.
        TradingSettings.instance.extraParams["load_api_from"] = hopperId
        loadApiFrom = hopperId
        bindAdapter()
    }

    fun bindAdapter() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = CopyHopperExchangeAdapter(this, buildCellList(), this@CopyHopperExchangeScreen)
        recycler.adapter = adapter
    }

    fun buildCellList(): ArrayList<ApiViewType> {
        // The last exchange whose key matches the stored one wins
        var selected: Exchange? = null
        for (exchange in HopperConfigStore.instance.exchanges) {
            if (exchange.exchangeKey == (fields["exchange"] ?: "")) {
                exchange.name
                selected = exchange
            }
        }

        // Case-insensitive substring match, so any key containing "binance" counts.
        val isBinance = selected?.exchangeKey?.lowercase()?.contains("binance") == true

        // Demo mode shows five fixed cells only, with no API fields, whitelist or foldable cell.
        if (TradingSettings.instance.isDemoMode) {
            // The same list instance is cleared and refilled on every call.
            exchangeCells.clear()
            exchangeCells.add(ApiViewType(CopyHopperCellType.SWITCH_CELL, ""))
            exchangeCells.add(ApiViewType(CopyHopperCellType.REGULAR_CELL, ""))
            exchangeCells.add(ApiViewType(CopyHopperCellType.REGULAR_CELL, ""))
            exchangeCells.add(ApiViewType(CopyHopperCellType.INFO_CELL, ""))
            exchangeCells.add(ApiViewType(CopyHopperCellType.SELECTION_CELL, ""))
            return exchangeCells
        }

        // Live mode shows six fixed cells, then required fields, then optional fields, in the
        // order the exchange lists them. Unrecognised field names are skipped. Both passphrase
        // keys share one label.
        exchangeCells.clear()
        exchangeCells.add(ApiViewType(CopyHopperCellType.SWITCH_CELL, ""))
        exchangeCells.add(ApiViewType(CopyHopperCellType.REGULAR_CELL, ""))
        exchangeCells.add(ApiViewType(CopyHopperCellType.REGULAR_CELL, ""))
        exchangeCells.add(ApiViewType(CopyHopperCellType.INFO_CELL, ""))
        exchangeCells.add(ApiViewType(CopyHopperCellType.SELECTION_CELL, ""))
        exchangeCells.add(ApiViewType(CopyHopperCellType.SELECTION_CELL, ""))

        selected?.apiConfigFields?.forEach { field ->
            when (field) {
                "api_key" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_key)))
                "api_secret" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_secret)))
                "api_passphrase" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_pass)))
                "gdax_api_passphrase" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_pass)))
                "extra_api_key" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.extra_api_key)))
                "extra_api_secret" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.extra_api_secret)))
                "gdax_post_only" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.post_only)))
            }
        }

        selected?.optionalConfigFields?.forEach { field ->
            when (field) {
                "api_key" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_key)))
                "api_secret" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_secret)))
                "api_passphrase" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_pass)))
                "gdax_api_passphrase" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.api_pass)))
                "extra_api_key" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.extra_api_key)))
                "extra_api_secret" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.extra_api_secret)))
                "gdax_post_only" -> exchangeCells.add(ApiViewType(CopyHopperCellType.API_CELL, getString(R.string.post_only)))
            }
        }

        if (isBinance && TradingSettings.instance.notes != "") {
            exchangeCells.add(ApiViewType(CopyHopperCellType.BINANCE_WHITELIST_CELL, ""))
        }

        exchangeCells.add(ApiViewType(CopyHopperCellType.FOLDABLE_CELL, ""))
        return exchangeCells
    }

    fun putField(type: String, value: String) {
        fields[type] = value
    }

    fun saveSettings() {
        val diff = mutableMapOf<String, Any>()
        for ((key, value) in fields) {
            // Empty values and the literal "***" are never sent. exchange, ticker_type and
            // paper_trading are handled by the comparisons below.
            if (!value.isNullOrEmpty() && value != "***") {
                when (key) {
                    "exchange", "ticker_type", "paper_trading" -> {
                        Log.i("ISTHISWORKING", key)
                    }
                    else -> diff[key] = value
                }
            }
        }

        // A missing stored value counts as "0". Stored "" with demo on gives "0" versus "1", so
        // paper_trading="1" is sent.
        val storedPaperTrading = fields["paper_trading"].orEmpty().ifEmpty { "0" }
        val currentPaperTrading = if (TradingSettings.instance.isDemoMode) "1" else "0"
        if (storedPaperTrading != currentPaperTrading) {
            diff["paper_trading"] = if (TradingSettings.instance.isDemoMode) "1" else "0"
        }

        // tickerTypeLabel starts as the stored value in loadStoredValues, so this is sent only if
        // the label was changed afterwards.
        if (fields["ticker_type"] != TradingSettings.instance.tickerTypeLabel) {
            diff["ticker_type"] = TradingSettings.instance.tickerTypeLabel
        }

        // Sent only when a selection was present at onStart. The value is re-read now and
        // overrides any load_api_from copied from fields.
        if (loadApiFrom != "" && loadApiFrom != "") {
            diff["load_api_from"] = (TradingSettings.instance.extraParams["load_api_from"] as String?) ?: ""
        }

        // The branches differ only in the id. An empty hopperId falls back to the session hopper's
        // id.
        if (hopperId != "") {
            if (diff.isEmpty()) TopAlertManager.getInstance()
                .show(MessageType.INFO, this, getString(R.string.no_value_changed))
            else submitUpdate(hopperId, diff)
        } else {
            if (diff.isEmpty()) TopAlertManager.getInstance()
                .show(MessageType.INFO, this, getString(R.string.no_value_changed))
            else submitUpdate(HopperSession.accessor.getInstance().hopper?.id ?: "", diff)
        }
    }

    fun setupCopyAdapter() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = CopyHopperExchangeAdapter(this, buildCellList(), this@CopyHopperExchangeScreen)
        // Passing true recycles the views of the previous adapter instead of keeping them.
        recycler.swapAdapter(adapter, true)
        // The copied text is the whitelist IP string from loadExchangeData.
        adapter.clickListener = {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", copyText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show()
        }
    }

    fun openExchangeWebsite(exchangeWebSite: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(exchangeWebSite)))
    }

    private fun submitUpdate(hopperId: String, data: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // Only the success alert is posted to Main. The loader and error dialog are called
            // from the callback as it arrives.
            PelmelixHopper.updateConfig(hopperId, data) { _, error ->
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@CopyHopperExchangeScreen,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)
                    ) { }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        TopAlertManager.getInstance()
                            .show(MessageType.SUCCESS, this@CopyHopperExchangeScreen, getString(R.string.settings_save_success))
                    }
                }
            }
        }
    }
}
