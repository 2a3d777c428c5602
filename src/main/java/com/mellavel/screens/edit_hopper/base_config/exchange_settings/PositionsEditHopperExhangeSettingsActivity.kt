package com.mellavel.screens.edit_hopper.base_config.exchange_settings

import alert.AlertDialogManager
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.connect.ApiFieldItem
import app.exchange.setup2.ExchangeSetupViewModel
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.fast_connect_webview.FastConnectActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import edit.hopper.positions.PositionsEditAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import config.HopperConfigStore
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

class PositionsEditHopperExhangeSettingsActivity : BaseActivity() {

    var manualApiClicked = false
    lateinit var viewModel: ExchangeSetupViewModel

    lateinit var binanceUpdateView: CardView
    lateinit var copyButton: TextView
    lateinit var whiteListedIpsTextView: TextView
    lateinit var whiteListedIpsDescriptionText: TextView
    lateinit var recycler: RecyclerView
    var hopperId: String = ""
    var copyIpAddresses: String = ""
    var apiKeyType: String = ""
    var fastApiConnected = "0"
    var tickerType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_exchange_settings_activity)

        // The view model must exist before bindViews, because updateBinanceVisibility reads its
        // settings.
        viewModel = ViewModelProvider(this).get(ExchangeSetupViewModel::class.java)

        bindViews()
        readIntentExtras()
        initClickListeners()

        // loadSettings must run before loadWhitelist, because the whitelist request sends the
        // "exchange" setting.
        loadSettings()
        loadExchanges()
        loadWhitelist()

        // One receiver is registered for both actions, and onReceive tells them apart by action.
        LocalBroadcastManager.getInstance(BaseApplication.Companion.instance)
            .registerReceiver(
                fastApiReceiver,
                IntentFilter(AppConfig.Companion.exchangeChangedEvent))

        LocalBroadcastManager.getInstance(BaseApplication.Companion.instance)
            .registerReceiver(
                fastApiReceiver,
                IntentFilter("FAST_API_CONNECTION_SUCCESS"))

        viewModel.cells.observe(this) { items ->
            renderItems(items)
        }

        // title carries the fast-API status ("0"/"1"), not display text. The cells are rebuilt
        // directly so the list reflects the new status at once.
        viewModel.title.observe(this) { status ->
            fastApiConnected = status
            renderItems(viewModel.buildCells(this))
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(BaseApplication.Companion.instance)
            .unregisterReceiver(fastApiReceiver)
        super.onDestroy()
    }

    fun bindViews() {
        binanceUpdateView = findViewById(R.id.prideNexExchangeSettingsBinanceUpdateView)
        copyButton = findViewById(R.id.prideNexExchangeSettingsBinanceUpdateViewCopyText)
        whiteListedIpsTextView = findViewById(R.id.prideNexExchangeSettingsBinanceUpdateViewIpText)
        whiteListedIpsDescriptionText = findViewById(R.id.prideNexExchangeSettingsbinanceUpdateViewDescriptionText)

        copyButton.text = this.getString(R.string.copy)
        updateBinanceVisibility()
    }

    fun readIntentExtras() {
        val intent = intent
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun initClickListeners() {
        val existingList = findViewById<ConstraintLayout>(R.id.exchangeSettingsBackButton)
        existingList.setOnClickListener {
            finish()
        }
        val saveExchangeButton = findViewById<TextView>(R.id.exchangeSettingsSaveButton)
        saveExchangeButton.setOnClickListener {
            saveExchange()
        }
        copyButton.setOnClickListener {
            copyToClipboard()
        }

    }

    /**
     * Every call installs a new layout manager and a new adapter. That is why the three listeners
     * below have to be attached again each time.
     */
    fun renderItems(items: List<ApiFieldItem>) {
        recycler = findViewById(R.id.exchangeSettingsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        // A missing "paper_trading" setting reaches the adapter as "".
        val paperTrading = viewModel.settings.value?.get("paper_trading") ?: ""
        val adapter = PositionsEditAdapter(
            context = this,
            items = items,
            isPaperTrading = paperTrading
        )
        recycler.adapter = adapter

        // Switch to manual API key entry
        adapter.setOnConnectListener {
            manualApiClicked = true
            viewModel.putSetting("manualApiClicked", "true")
            renderItems(viewModel.buildCells(this))
        }

        // This one callback covers both directions. fastApiToggle disconnects when the status is
        // "1" and otherwise opens the connect flow.
        adapter.setOnDisconnectListener {
            fastApiToggle()
        }

        adapter.setOnWhitelistListener {
            copyToClipboard()
        }
    }

    fun updateBinanceVisibility() {
        val exchangeId = (viewModel.settings.value?.get("exchange") ?: "").lowercase()
        if (exchangeId.contains("binance")) binanceUpdateView.visibility = View.GONE
        else binanceUpdateView.visibility = View.GONE
    }

    /**
     * Every key is copied from HopperConfigStore into the view model. A missing or non-string-null
     * value becomes "".
     */
    fun loadSettings() {
        viewModel.putSetting("exchange",  HopperConfigStore.Companion.instance.values["exchange"] as String? ?: "")
        viewModel.putSetting("paper_trading",  HopperConfigStore.Companion.instance.values["paper_trading"] as String? ?: "")
        viewModel.putSetting("api_key",  HopperConfigStore.Companion.instance.values["api_key"] as String? ?: "")
        viewModel.putSetting("api_secret",  HopperConfigStore.Companion.instance.values["api_secret"] as String? ?: "")
        viewModel.putSetting("api_passphrase",  HopperConfigStore.Companion.instance.values["api_passphrase"] as String? ?: "")
        viewModel.putSetting("gdax_api_passphrase",  HopperConfigStore.Companion.instance.values["gdax_api_passphrase"] as String? ?: "")
        viewModel.putSetting("extra_api_key",  HopperConfigStore.Companion.instance.values["extra_api_key"] as String? ?: "")
        viewModel.putSetting("extra_api_secret",  HopperConfigStore.Companion.instance.values["extra_api_secret"] as String? ?: "")
        viewModel.putSetting("gdax_post_only",  HopperConfigStore.Companion.instance.values["gdax_post_only"] as String? ?: "")
        viewModel.putSetting("api_key_type",  HopperConfigStore.Companion.instance.values["api_key_type"] as String? ?: "")
        viewModel.putSetting("fast_api_connected",  HopperConfigStore.Companion.instance.values["fast_api_connected"] as String? ?: "")
        viewModel.putSetting("ticker_type",  HopperConfigStore.Companion.instance.values["ticker_type"] as String? ?: "")

        apiKeyType = HopperConfigStore.Companion.instance.values["api_key_type"] as String? ?: ""
        viewModel.putSetting("fast_api_connected",  HopperConfigStore.Companion.instance.values["fast_api_connected"] as String? ?: "")
        // Unlike the settings copy above, this field defaults to "0", so a missing value counts as
        // not connected.
        fastApiConnected = HopperConfigStore.Companion.instance.values["fast_api_connected"] as String? ?: "0"
        tickerType = HopperConfigStore.Companion.instance.values["ticker_type"] as String? ?: ""
    }

    fun saveSetting(type: String, value: String) {
        viewModel.putSetting(type, value)
        // apiKeyType and tickerType mirror their settings, so they have to be kept in step on
        // every update.
        if (type == "api_key_type") apiKeyType = value
        if (type == "ticker_type") tickerType = value
        renderItems(viewModel.buildCells(this))
    }

    fun saveExchange() {
        val changedValues = mutableMapOf<String, Any>()
        // Values equal to "" or "***" are not sent. Every other entry in settings is sent,
        // including the "manualApiClicked" and "whiteListedIps" entries this screen adds itself.
        viewModel.settings.value?.forEach { (key, value) ->

            if(value != "" && value != "***")
            {
                changedValues[key] = value
            }


        }

        // A non-empty hopperId takes precedence. Otherwise the session hopper is used, and "" is
        // passed when neither exists.
        if (hopperId != "") {
            updateConfig(hopperId, changedValues)
        } else {
            val currentHopperId: String? = HopperSession.instance.hopper?.id
            updateConfig(currentHopperId ?: "", changedValues)
        }
    }

    private fun updateConfig(hopperId: String, changedValues: Map<String, Any>) {
        LoaderManager.instance.showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // The loader is dismissed before the error check, so it closes on both outcomes. On
            // success, closing the dialog finishes this screen.
            PelmelixHopper.updateConfig(hopperId, changedValues) { _, error ->
                LoaderManager.instance.dismissLoader()
                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error?.errMessage ?: "")
                    AlertDialogManager.instance.show(
                        type = DialogType.ERROR,
                        context = this@PositionsEditHopperExhangeSettingsActivity,
                        title = error?.errMessage ?: "",
                        buttonText = this@PositionsEditHopperExhangeSettingsActivity.getString(
                            R.string.close
                        ),
                        cancelText = this@PositionsEditHopperExhangeSettingsActivity.getString(
                            R.string.close
                        )

                    ) { }
                    // Returning here stops the success dialog from also being shown.
                    return@updateConfig
                }
                CoroutineScope(Dispatchers.Main).launch {
                    AlertDialogManager.instance.show(
                        type = DialogType.SUCCESS,
                        context = this@PositionsEditHopperExhangeSettingsActivity,
                        title = this@PositionsEditHopperExhangeSettingsActivity.getString(
                            R.string.settings_save_success
                        ),
                        buttonText = this@PositionsEditHopperExhangeSettingsActivity.getString(
                            R.string.ok
                        ),
                        cancelText = this@PositionsEditHopperExhangeSettingsActivity.getString(
                            R.string.ok
                        )
                    ){
                        finish()
                    }
                }
            }
        }
    }
    fun loadExchanges() {
        // The loader is dismissed on the main thread after the callback, whether the request
        // succeeded or failed.
        LoaderManager.instance.showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { exchanges, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance().log("Get Exchange Edit Hopper ${error.errMessage}")
                    } else {
                        // A null exchange list is stored as an empty list, so the store never
                        // holds null.
                        HopperConfigStore.instance.exchanges =
                            (exchanges ?: emptyList()).toMutableList()

                        Log.d("exchangesdebug111", HopperConfigStore.instance.exchanges.toString())

                        Log.d("exchangesdebug112", HopperSession.instance.hopper?.exchange ?: "binance")

                        renderItems(viewModel.buildCells(this@PositionsEditHopperExhangeSettingsActivity))
                    }

                    LoaderManager.instance.dismissLoader()
                }
            }
        }
    }

    fun loadWhitelist() {
        // This replaces the value read from the "hopper_id" extra with the session hopper's id,
        // and saveExchange uses whichever value is current.
        hopperId = HopperSession.instance.hopper?.id ?: ""
        CoroutineScope(Dispatchers.IO).launch {
            if (hopperId != "") {
                PelmelixHopper.getHopperIPWhitelist(
                    hopperId.toInt(),
                    viewModel.settings.value?.get("exchange") ?: ""
                ) { hopperResponse, error ->

                    if (error != null) {
                        // On failure the literal text "null" becomes what the copy button puts on
                        // the clipboard.
                        copyIpAddresses = "null"
                        LoaderManager.instance.dismissLoader()
                    } else {

                        if (hopperResponse != null) {
                            CoroutineScope(Dispatchers.Main).launch {
                                copyIpAddresses = hopperResponse.copyIPAddresses ?: ""
                                viewModel.putSetting("whiteListedIps", copyIpAddresses ?: "")


                                if (hopperResponse?.ips == "") {
                                    binanceUpdateView.visibility = View.GONE

                                }
                                else {
                                    whiteListedIpsTextView.text = hopperResponse?.showIpAddresses ?: ""
                                    // The resource text holds a "#" placeholder that is replaced
                                    // with the exchange's display name. "kucoin" and "binanceus"
                                    // have fixed names. Any other id gets its first letter
                                    // title-cased, e.g. "abc" becomes "Abc", and an empty id
                                    // leaves "" in the text.
                                    var descriptionText = getString(R.string.binance_error_view_description_text)
                                    if (HopperSession.instance.hopper?.exchange == "kucoin") {
                                        descriptionText = getString(R.string.binance_error_view_description_text).replace("#", "KuCoin")
                                    } else if (HopperSession.instance.hopper?.exchange == "binanceus") {
                                        descriptionText = getString(R.string.binance_error_view_description_text).replace("#", "Binance.us")
                                    } else {

                                        var modifiedString = HopperSession.instance.hopper?.exchange ?: ""
                                        if (modifiedString.isNotEmpty()) {
                                            // Uppercase the first character
                                            modifiedString = modifiedString[0].titlecase() +
                                                    modifiedString.substring(1)
                                        }

                                        descriptionText = getString(R.string.binance_error_view_description_text).replace("#", modifiedString)
                                    }
                                    whiteListedIpsDescriptionText.text = descriptionText

                                    binanceUpdateView.visibility = View.GONE

                                }

                                // The cells are rebuilt so that the newly stored "whiteListedIps"
                                // setting shows in the list.
                                renderItems(viewModel.buildCells(this@PositionsEditHopperExhangeSettingsActivity))

                            }


                        }
                        else{
                            Log.i("whiteListIpValue","null")
                        }
                    }

                }
            }
        }

    }

    /**
     * Two actions reach this receiver. FAST_API_CONNECTION_SUCCESS updates the fast-API status in
     * place. Any other action, here the exchange-changed event, reruns the same setup chain as
     * onCreate.
     */
    var fastApiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.action == "FAST_API_CONNECTION_SUCCESS") {
                    val status = it.getStringExtra("fast_api_connected") ?: "0"
                    viewModel.putSetting("fast_api_connected", status)
                    // The title observer registered in onCreate copies this status into
                    // fastApiConnected, and fastApiToggle reads that field.
                    viewModel.setTitle(status)
                    renderItems(viewModel.buildCells(this@PositionsEditHopperExhangeSettingsActivity))
                } else {
                    // Any other event rebuilds the whole screen
                    CoroutineScope(Dispatchers.Main).launch {
                        bindViews()
                        readIntentExtras()
                        initClickListeners()

                        loadSettings()
                        loadExchanges()
                        loadWhitelist()

                        viewModel.cells.observe(this@PositionsEditHopperExhangeSettingsActivity) { items ->
                            renderItems(items)
                        }

                        // After a rebuild the fast-API status is forced to "0". Through the title
                        // observer this also sets fastApiConnected to "0", so the next toggle
                        // opens the connect flow.
                        viewModel.putSetting("fast_api_connected", "0")
                        viewModel.setTitle("0")
                    }
                }
            }
        }
    }

    private fun fastApiToggle() {
        // Only the exact string "1" counts as connected. "0", "" or any other value takes the
        // connect branch.
        if (fastApiConnected == "1") {
            LoaderManager.instance.showLoader(this)
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixHopper.disconnectFastAPI(
                    HopperSession.instance.hopper?.id ?: ""
                ) { response, error ->
                    LoaderManager.instance.dismissLoader()
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance().log(error?.errMessage ?: "")
                        AlertDialogManager.instance.show(
                            type = DialogType.ERROR,
                            context = this@PositionsEditHopperExhangeSettingsActivity,
                            title = error?.errMessage ?: "",
                            buttonText = getString(R.string.close),
                            cancelText = getString(R.string.close)
                        ) { }
                        return@disconnectFastAPI
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        // Resetting the title to "0" goes through the observer, which sets
                        // fastApiConnected back to "0".
                        viewModel.setTitle("0")
                        viewModel.putSetting("fast_api_connected", fastApiConnected)
                        renderItems(viewModel.buildCells(this@PositionsEditHopperExhangeSettingsActivity))
                        LoaderManager.instance.dismissLoader()
                    }
                }
            }
        } else {
            // The hook is handed to FastConnectActivity through the shared HopperConfigStore, not
            // through the intent. "fast_api_from" marks this screen as the launch origin.
            val hook =
                (viewModel.settings.value?.get("fastApiHook")?.toString() ?: "")
            HopperConfigStore.Companion.instance.fastApiToken = hook
            val intent = Intent(this, FastConnectActivity::class.java)
            intent.putExtra("fast_api_from", "pridenex")
            startActivity(intent)
        }
    }


    fun copyToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This copies whatever copyIpAddresses holds at that moment. That is "" before the
        // whitelist loads and "null" after a failed load.
        val clip = ClipData.newPlainText("Copied Text", copyIpAddresses)
        clipboard.setPrimaryClip(clip)

        // The button label stays "copied" until bindViews resets it.
        this.copyButton.text = this.getString(R.string.copied)
    }

    fun openExchangeSettings() {
        val intent = Intent(this, PositionsEditHopperChooseExchangeActivity::class.java)
        startActivity(intent)
    }
}
