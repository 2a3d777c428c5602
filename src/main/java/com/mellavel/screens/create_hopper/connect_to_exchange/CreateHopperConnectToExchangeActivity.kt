/*
 * Collects exchange API credentials during hopper creation and moves on to the options screen once
 * at least one value has been entered. onCreate binds the views and fills the title and four
 * instruction texts from the session's exchange key. It then starts an IO-coroutine fetch of
 * whitelist IPs, sets the IP card's visibility from the exchange name, wires the listeners and
 * builds the credential list. Rows come from the exchange's required and optional config-field
 * keys and are shown by ConnectExchangeAdapter, while entered values collect in configValues
 * through putConfigValue. configValues is handed to ExchangeSession at bind time and again on
 * Next, and the raw IP string kept by the fetch is what the copy button puts on the clipboard.
 */
package com.mellavel.screens.create_hopper.connect_to_exchange

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.ConnectExchangeAdapter
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.menu.ConnectExchangeFieldType as FieldType
import app.menu.ConnectExchangeField
import app.session.ExchangeSession

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.create_hopper.configure_options.CreateHopperConfigureOptionsActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixExchange

/**
 * Screen state lives in fields: the lateinit views are filled by bindViews, which must run before
 * any other setup method touches them.
 */
class CreateHopperConnectToExchangeActivity : BaseActivity() {

    lateinit var showDetailsCardView: CardView
    lateinit var topTitleText: TextView
    lateinit var title: TextView
    lateinit var explanationTitleText:TextView
    lateinit var showMoreText: TextView
    lateinit var copyButton: TextView
    lateinit var binanceUpdateView: CardView
    lateinit var whiteListedIpsTextView: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    lateinit var firstItemText: TextView
    lateinit var secondItem: TextView
    lateinit var thirdItem: TextView
    lateinit var fourthItem: TextView
    lateinit var nextButton: Button
    lateinit var whiteListedIpsDescriptionText: TextView
    /**
     * Rows for the credential list, cleared and rebuilt by buildConfigFields before being passed
     * to the adapter.
     */
    var configFields: MutableList<ConnectExchangeField> = mutableListOf()
    /**
     * Raw IP string from the whitelist fetch. It is empty until the fetch returns or after an
     * error, and it is the value copied to the clipboard, not the text shown in the card.
     */
    var whiteListIps: String = ""
    /**
     * Maps a config key to its entered value. A repeated key overwrites the earlier value, and the
     * map's size gates the Next button.
     */
    var configValues: MutableMap<String, String> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_connect_to_exchange_activity)
        // bindViews must come first because every later step reads lateinit views. fetchWhitelist
        // only launches the request, so updateBinanceVisibility runs before the callback, and
        // whichever sets the card's visibility last decides it.
        bindViews()
        bindExchangeTexts()
        fetchWhitelist()
        updateBinanceVisibility()
        setupClickListeners()
        setupRecycler()
        AnalyticsTracker.instance.trackScreen("CreateHopperConnectExchangeScreen")
    }

    fun bindViews(){
        recycler = findViewById(R.id.exchangeDetailRecyclerView)
        showDetailsCardView = findViewById(R.id.exchangeDetailsCardView)
        // Starts the details card at wrap-content height. The toggle later sets this same height
        // in both branches, so the card grows and shrinks only by showing or hiding the item rows.
        showDetailsCardView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        topTitleText = findViewById(R.id.createHopperConnectToExchangeTopViewTitleText)
        title = findViewById(R.id.createHopperConnectToExchangeTitleText)
        explanationTitleText = findViewById(R.id.explanationTitleText)
        showMoreText = findViewById(R.id.connectToExchangeShowMoreOrLessText)
        firstItemText = findViewById(R.id.connectToExchangeExplanationFirstMainText)
        secondItem = findViewById(R.id.connectToExchangeExplanationSecondMainText)
        thirdItem = findViewById(R.id.connectToExchangeExplanationThirdMainText)
        fourthItem = findViewById(R.id.connectToExchangeExplanationFourthMainText)
        backButton = findViewById(R.id.createHopperConnectToExchangeBackButton)
        nextButton = findViewById(R.id.createHopperConnectToExchangeNextButton)
        binanceUpdateView = findViewById(R.id.createHopperConnectToExchangeBinanceUpdateView)
        copyButton = findViewById(R.id.createHopperConnectToExchangeBinanceUpdateViewCopyText)
        whiteListedIpsTextView = findViewById(R.id.createHopperConnectToExchangeBinanceUpdateViewIpText)
        whiteListedIpsDescriptionText = findViewById(R.id.binanceUpdateViewDescriptionText)
        // Hands the map to the session before any value exists, so params is set even if the user
        // never presses Next.
        ExchangeSession.instance.params = configValues
        // Resets the label, since copyIpsToClipboard changes it to the copied text.
        copyButton.text = getString(R.string.copy)
    }

    fun bindExchangeTexts() {
        // The label serves as the key for both the name lookup and the text set below. A null
        // label becomes empty and matches nothing.
        var exchange = ExchangeSession.instance.getLabel() ?: ""
        var exchangeName = ""
        // Linear scan with no break: if several exchanges share the key, the last one's name wins.
        // With no match the name stays empty, and the title is just the prefix and a space.
        for (calculatedExchange in ExchangeSession.instance.exchanges) {
            if (calculatedExchange.exchangeKey == exchange) exchangeName = calculatedExchange.name ?: ""
        }

        title.text = "${getString(R.string.connect_to)} $exchangeName"

        // Each known key picks four instruction strings, and some keys share one set. An unknown
        // key leaves the layout's own texts in place.
        when (exchange) {
            "kucoin" -> {
                firstItemText.text = getString(R.string.kucoin_1)
                secondItem.text = getString(R.string.kucoin_2)
                thirdItem.text = getString(R.string.kucoin_3)
                fourthItem.text = getString(R.string.kucoin_4)
            }
            "kraken2" -> {
                firstItemText.text = getString(R.string.kraken_2_1)
                secondItem.text = getString(R.string.kraken_2_2)
                thirdItem.text = getString(R.string.kraken_2_3)
                fourthItem.text = getString(R.string.kraken_2_4)
            }
            "bitvavo" -> {
                firstItemText.text = getString(R.string.bitvavo_1)
                secondItem.text = getString(R.string.bitvavo_2)
                thirdItem.text = getString(R.string.bitvavo_3)
                fourthItem.text = getString(R.string.bitvavo_4)

            }
            "exmo" -> {
                firstItemText.text = getString(R.string.exmo_1)
                secondItem.text = getString(R.string.exmo_2)
                thirdItem.text = getString(R.string.exmo_3)
                fourthItem.text = getString(R.string.exmo_4)
            }
            "gdax" -> {
                firstItemText.text = getString(R.string.coinbase_1)
                secondItem.text = getString(R.string.coinbase_2)
                thirdItem.text = getString(R.string.coinbase_3)
                fourthItem.text = getString(R.string.coinbase_4)
            }
            "coinbase" -> {
                firstItemText.text = getString(R.string.coinbase_1)
                secondItem.text = getString(R.string.coinbase_2)
                thirdItem.text = getString(R.string.coinbase_3)
                fourthItem.text = getString(R.string.coinbase_4)
            }
            "binance" -> {
                firstItemText.text = getString(R.string.binance_1)
                secondItem.text = getString(R.string.binance_2)
                thirdItem.text = getString(R.string.binance_3)
                fourthItem.text = getString(R.string.binance_4)
            }
            "binanceus" -> {
                firstItemText.text = getString(R.string.binance_1)
                secondItem.text = getString(R.string.binance_2)
                thirdItem.text = getString(R.string.binance_3)
                fourthItem.text = getString(R.string.binance_4)
            }
            "okex" -> {
                firstItemText.text = getString(R.string.okex_1)
                secondItem.text = getString(R.string.okex_2)
                thirdItem.text = getString(R.string.okex_3)
                fourthItem.text = getString(R.string.okex_4)
            }
            "huobi" -> {
                firstItemText.text = getString(R.string.houbi_1)
                secondItem.text = getString(R.string.houbi_2)
                thirdItem.text = getString(R.string.houbi_3)
                fourthItem.text = getString(R.string.houbi_4)
            }
            "hitbtc" -> {
                firstItemText.text = getString(R.string.hitbtc_1)
                secondItem.text = getString(R.string.hitbtc_2)
                thirdItem.text = getString(R.string.hitbtc_3)
                fourthItem.text = getString(R.string.hitbtc_4)
            }
            "poloniex" -> {
                firstItemText.text = getString(R.string.poloniex_1)
                secondItem.text = getString(R.string.poloniex_2)
                thirdItem.text = getString(R.string.poloniex_3)
                fourthItem.text = getString(R.string.poloniex_4)
            }
            "bitfinex" -> {
                firstItemText.text = getString(R.string.bitfinex_1)
                secondItem.text = getString(R.string.bitfinex_2)
                thirdItem.text = getString(R.string.bitfinex_3)
                fourthItem.text = getString(R.string.bitfinex_4)
            }
            "crypto" -> {
                firstItemText.text = getString(R.string.crypto_1)
                secondItem.text = getString(R.string.crypto_2)
                thirdItem.text = getString(R.string.crypto_3)
                fourthItem.text = getString(R.string.crypto_4)
            }
            "kraken" -> {
                firstItemText.text = getString(R.string.kraken_2_1)
                secondItem.text = getString(R.string.kraken_2_2)
                thirdItem.text = getString(R.string.kraken_2_3)
                fourthItem.text = getString(R.string.kraken_2_4)
            }
            "bitpanda" -> {
                firstItemText.text = getString(R.string.bitpanda_1)
                secondItem.text = getString(R.string.bitpanda_2)
                thirdItem.text = getString(R.string.bitpanda_3)
                fourthItem.text = getString(R.string.bitpanda_4)
            }
        }
        // Collapses all four rows so the card opens short. The toggle in setupClickListeners
        // expects this collapsed start together with a show-more label.
        findViewById<ConstraintLayout>(R.id.firstItemConstraintLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.secondItemConstraintLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.ThirdItemConstraintLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.fourthItemConstraintLayout).visibility = View.GONE
    }

    fun fetchWhitelist() {
        // Runs the request on an IO-dispatched coroutine so onCreate returns without waiting. The
        // callback writes whiteListIps and the card views.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchangeWhitelistIps(ExchangeSession.instance.getLabel()?:""){ whiteListIpValue, error ->
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    whiteListIps = ""
                } else if(whiteListIpValue != null) {
                    whiteListIps = whiteListIpValue.ips ?: ""
                    // Only an exactly empty ips hides the card. A null ips stores "" in
                    // whiteListIps but still takes the else branch, which shows the card.
                    if (whiteListIpValue.ips == ""){
                        binanceUpdateView.visibility = View.GONE
                    } else {
                        // Displays showIpAddresses, which can differ from the raw ips string that
                        // the copy button uses.
                        whiteListedIpsTextView.text = whiteListIpValue.showIpAddresses ?: ""
                        // The description text holds a "#" placeholder for the exchange name
                        val replacementText = if((HopperSession.instance.hopper?.exchange ?: "").lowercase() == "kucoin"){
                            getString(R.string.binance_error_view_description_text).replace("#", "KuCoin")
                        }  else if((HopperSession.instance.hopper?.exchange ?: "").lowercase() == "binanceus"){
                            getString(R.string.binance_error_view_description_text).replace("#", "Binance.us")
                        } else{
                            // Any other exchange has only its first character title-cased, e.g.
                            // "abc" gives "Abc". A missing hopper gives "", so each "#" is
                            // replaced with nothing.
                            val replacement = (HopperSession.instance.hopper?.exchange ?: "").replaceFirstChar {
                                it.titlecase()
                            }
                            getString(R.string.binance_error_view_description_text).replace("#", replacement)
                        }
                        whiteListedIpsDescriptionText.text = replacementText
                        binanceUpdateView.visibility = View.VISIBLE
                    }
                } else {
                    // A null result with no error only logs, leaving whiteListIps and the card as
                    // they were.
                    Log.i("whiteListIpValue", "null")
                }
            }
        }
    }

    fun updateBinanceVisibility() {
        // This is a case-insensitive substring test, so any name containing the word in any letter
        // case shows the card. A null exchange or name becomes "" and hides the card.
        val exchangeName = ExchangeSession.instance.exchange?.name?:""
        if (exchangeName.lowercase().contains("binance")){
            binanceUpdateView.visibility = View.VISIBLE
        } else {
            binanceUpdateView.visibility = View.GONE
        }
    }

    fun setupRecycler() {
        // Fields are built before the adapter is created, so the adapter receives the filled list.
        buildConfigFields()
        val recyclerViewAdapter = ConnectExchangeAdapter(this, configFields)
        recycler.layoutManager = LinearLayoutManager(this)
        // Passing true removes and recycles any views already shown, so no rows from an earlier
        // adapter stay on screen.
        recycler.swapAdapter(recyclerViewAdapter, true)
    }

    /**
     * A member extension, callable only where this activity is in scope.
     */
    fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

    /**
     * Stores one entry; a repeated typeString replaces its earlier value. An empty value still
     * counts toward the Next check.
     */
    fun putConfigValue(typeString: String, value:String){
        configValues[typeString] = value
    }

    fun setupClickListeners() {
        nextButton.isEnabled = true
        nextButton.setOnClickListener {
            // Next does nothing until the map holds at least one entry, and it does not look at
            // which keys are present. params is reassigned just before navigating.
            if (configValues.count() > 0){
                ExchangeSession.instance.params = configValues
                AnalyticsTracker.instance.logEvent("exchange_connected_create_hopper", null)
                val intent: Intent = Intent(this, CreateHopperConfigureOptionsActivity::class.java)
                // REORDER_TO_FRONT brings an existing options activity in the task to the front
                // instead of creating another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }
        }
        backButton.setOnClickListener { finish() }
        showDetailsCardView.setOnClickListener {
            // The branch is chosen by comparing the label with the show_more string, so the label
            // text is the only expand/collapse state.
            if (showMoreText.text == getString(R.string.show_more)){
                showDetailsCardView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<ConstraintLayout>(R.id.firstItemConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.secondItemConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.ThirdItemConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.fourthItemConstraintLayout).visibility = View.VISIBLE
                showMoreText.text = getString(R.string.show_less)
            } else {
                showDetailsCardView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<ConstraintLayout>(R.id.firstItemConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.secondItemConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.ThirdItemConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.fourthItemConstraintLayout).visibility = View.GONE
                showMoreText.text = getString(R.string.show_more)
            }
        }
        copyButton.setOnClickListener {
            copyIpsToClipboard()
        }
    }

    fun copyIpsToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is fixed. The content is the raw whiteListIps, which is empty if the
        // fetch failed or has not finished.
        val clip = ClipData.newPlainText("Copied Text", whiteListIps)
        clipboard.setPrimaryClip(clip)
        copyButton.text = getString(R.string.copied)
    }

    fun buildConfigFields() {
        // Cleared first, so repeated calls do not append duplicate rows.
        configFields.clear()
        // The is List<*> branch skips a null or non-list value. Keys not matched below are
        // ignored, and rows follow the order of the list.
        when (val apiFields = ExchangeSession.instance.exchange?.apiConfigFields) {
            is List<*> -> {
                for (it in apiFields) {
                    when (it) {
                        "api_key" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "api_key", "API Key"))
                        "api_secret" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "api_secret", "API Secret"))
                        "gdax_api_passphrase" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "gdax_api_passphrase", "API Passphrase"))
                        "gdax_post_only" -> configFields.add(ConnectExchangeField(FieldType.SWITCH, "gdax_post_only", "Post Only"))
                        "api_passphrase" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "api_passphrase", "API Passphrase"))
                        "extra_api_key" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "extra_api_key", "Extra API Key"))
                        "extra_api_secret" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "extra_api_secret", "Extra API Secret"))
                    }
                }
            }
        }
        // Optional keys are appended after the required ones using the same mapping. A key present
        // in both lists produces two rows for that key.
        when (val optionalFields = ExchangeSession.instance.exchange?.optionalConfigFields) {
            is List<*> -> {
                for (it in optionalFields) {
                    when (it) {
                        "api_key" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "api_key", "API Key"))
                        "api_secret" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "api_secret", "API Secret"))
                        "gdax_api_passphrase" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "gdax_api_passphrase", "API Passphrase"))
                        "gdax_post_only" -> configFields.add(ConnectExchangeField(FieldType.SWITCH, "gdax_post_only", "Post Only"))
                        "api_passphrase" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "api_passphrase", "API Passphrase"))
                        "extra_api_key" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "extra_api_key", "Extra API Key"))
                        "extra_api_secret" -> configFields.add(ConnectExchangeField(FieldType.TEXTFIELD, "extra_api_secret", "Extra API Secret"))
                    }
                }
            }
        }
    }
}
