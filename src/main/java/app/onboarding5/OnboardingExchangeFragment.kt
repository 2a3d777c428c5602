/*
 * Builds and refreshes the rows of an onboarding screen that connects the trading bot to an
 * exchange. The rows depend on whether the bot is active or paused and whether real or paper funds
 * are chosen. onCreateView and onResume both run bindViews, setupAdapter and observeFundType in
 * that order, because the later two read the views and the exchange that bindViews assigns. The
 * funds-type LiveData in FundsTypeViewModel drives the row choice, and adapter callbacks post to
 * it, write to TradingBotConfig, or call the listener. Network calls run on Dispatchers.IO in
 * lifecycleScope and return to the main thread before they touch the spinner or the adapter.
 */
package app.onboarding5

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.botconfig.TradingBotConfig
import app.cell.CellItem
import app.cell.CellType
import app.funds.FundsTypeViewModel
import app.onboarding.adapter.ExchangeOnboardingAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange

import com.mellavel.R

import io.intercom.android.sdk.Intercom

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.PelmelixHopper
import unnamed.PelmelixV2Currency
import unnamed.PelmelixV2Onboarding
import unnamed.PelmelixV2User
import unnamed.Hopper
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange as Exchange
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The listener can come from the constructor or from setListener. Every call to it is a safe call,
 * so while it is null, onProceed and onComplete are simply dropped.
 */
class OnboardingExchangeFragment(private var listener: OnboardingListener? = null) : Fragment() {

    /**
     * Returns this fragment, so the listener can be attached in the same expression that creates
     * the fragment.
     */
    fun setListener(listener: OnboardingListener): OnboardingExchangeFragment {
        this.listener = listener
        return this
    }

    /**
     * onCreateView assigns rootView, and bindViews and setupAdapter assign the other lateinit
     * fields. Reading any of them before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    lateinit var supportButton: ImageView
    lateinit var exchangeAdapter: ExchangeOnboardingAdapter
    lateinit var viewModel: FundsTypeViewModel
    /**
     * bindViews reads this again from TradingBotConfig on every resume. While it is null, every
     * row-building step that uses it adds no API-field or quote-currency rows, because all of its
     * uses are safe calls.
     */
    var exchange: V2Exchange? = null
    lateinit var spinner: ProgressBar
    /**
     * Goes up by one on each onPause and on each successful hopper list in reloadExchange.
     */
    var _pauseCount = 0
    /**
     * cells returns this same list object, so buildCells and the observer both mutate it in place,
     * and the adapter receives that object through updateItems.
     */
    var _cells: MutableList<CellItem> = mutableListOf()
    val cells get() = _cells
    /**
     * Filled only by fetchAssets, under the asset key as the server returned it. buildCells looks
     * up the upper-cased quote ticker, so for quote "usdt" an entry stored as "USDT" is found but
     * one stored as "usdt" is not.
     */
    val balances = HashMap<String, Double>()
    val adapter get() = exchangeAdapter
    /**
     * Holds API field values by field key, such as "api_key". validateApiKeys reads them back, and
     * putParam hands the whole map to TradingBotConfig.
     */
    var _params = HashMap<String, Any>()
    /**
     * Items are appended each time the paused branch of the observer runs and are never removed.
     * fetchAssets only tests membership, so a repeated entry just repeats the same balance write.
     */
    var selectedQuoteCurrencies: MutableList<String> = mutableListOf()
    var _paperBalance: Map<String, Double> = LinkedHashMap()
    /**
     * Set in bindViews to "onboarding" when HopperSession lists at least one hopper, otherwise
     * "botBuilder". It is sent with the quote_currency_selected event.
     */
    var _location = ""

    fun bindSupportButton() {
        supportButton.setOnClickListener { openIntercom() }
    }

    /**
     * Removes the observers this view lifecycle already holds before adding one. onResume calls
     * this again, and without the removal each resume would stack another observer that rebuilds
     * the rows.
     */
    fun observeFundType() {
        if (!isAdded) return
        viewModel.getCurrentTypeLiveData().removeObservers(viewLifecycleOwner)
        viewModel.getCurrentTypeLiveData().observe(viewLifecycleOwner) { fundsTypeString ->
            val bot = TradingBotConfig.getInstance()
            // There are four cases. Active and paused reloads data off the main thread and ends in
            // buildCells. Active and unpaused rebuilds at once. Inactive with real funds lists
            // API-key rows, and inactive with paper funds lists quote-currency rows.
            if (bot.getbActive()) {
                if (bot.getbPaused()) {
                    if (_pauseCount <= 1) spinner.visibility = View.VISIBLE
                    spinner.visibility = View.VISIBLE
                    // Keeps only the six listed tickers. For example, ["btc","usdt","eur"] adds
                    // "usdt" and "eur". A null exchange or a null list adds nothing.
                    exchange?.getQuoteCurrencies()?.filter { it == "busd" || it == "usdt" || it == "eur" || it == "usdc" || it == "gbp" || it == "usd"  }?.forEach {
                        selectedQuoteCurrencies.add(it ?: "")
                    }
                    // loadInitialData only starts its requests and returns. The paper balance
                    // list, the currency list and the assets request follow. refreshCells then
                    // suspends inside loadHopperAssets before it calls buildCells on the main
                    // thread.
                    lifecycleScope.launch(Dispatchers.IO) {
                        loadInitialData()
                        _paperBalance = PaperBalanceManager().getInstance()!!.generatePaperBalanceList()
                        // The connected hopper's quote-currency balances, then the rows that list them.
                        loadCurrencyList()
                        // With no hopper in the session, the id sent is an empty string.
                        PelmelixHopper.getAssets(HopperSession.getInstance().getHopper()?.id ?: "", false, QuoteFundsCallback(this@OnboardingExchangeFragment))
                        refreshCells()

                        // buildCells has already pushed the same list to the adapter, so this call
                        // hands it over a second time after refreshCells returns.
                        withContext(Dispatchers.Main) {
                            exchangeAdapter.updateItems(_cells)
                        }
                    }
                } else {
                    // The list is rebuilt from empty on each event, so rows from an earlier funds
                    // type never remain.
                    _cells.clear()
                    _cells.add(CellItem(CellType.TITLE_CELL, "", ""))
                    _cells.add(CellItem(CellType.FILTER_CELL, "", "API Key"))
                    // Only the exact string "real_funds" selects the API-key rows; any other
                    // value, "paper_funds" included, falls to the else branch.
                    if (fundsTypeString == "real_funds") {
                        // With auto-sync on, the only row added after title and filter is a single
                        // button row, and only when the exchange has a fast API hook. No key
                        // fields are shown.
                        if (bot.getbAutoSync()) {
                            // The hook must be non-null and non-empty. A null hook also differs
                            // from "", which is why the second test is needed.
                            if (bot.getExchange()?.getFastApiHook() != "" && bot.getExchange()?.getFastApiHook() != null) {
                                _cells.add(CellItem(CellType.BUTTON_CELL, "", "API Key"))
                            }
                        } else {
                            if (bot.getExchange()?.getFastApiHook() != "" && bot.getExchange()?.getFastApiHook() != null) {
                                _cells.add(CellItem(CellType.BUTTON_CELL, "", "API Key"))
                                _cells.add(CellItem(CellType.SEPERATION_CELL, "", "API Key"))

                                // Each known field key becomes one API_CELL with its label, and
                                // unknown keys add nothing. Rows follow the exchange's list order,
                                // required fields before optional ones. A key in both lists gives
                                // two rows.
                                exchange?.getApiConfigFields()?.forEach {
                                    when (it) {
                                        "api_key" -> _cells.add(CellItem(CellType.API_CELL, "api_key", "API Key"))
                                        "api_secret" -> _cells.add(CellItem(CellType.API_CELL, "api_secret", "API Secret"))
                                        "api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "api_passphrase", "API Passphrase"))
                                        "gdax_api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "gdax_api_passphrase", "API Passphrase"))
                                        "extra_api_key" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_key", "Extra API Key"))
                                        "extra_api_secret" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_secret", "Extra API Secret"))
                                    }
                                }

                                exchange?.getOptionalConfigFields()?.forEach {
                                    when (it) {
                                        "api_key" -> _cells.add(CellItem(CellType.API_CELL, "api_key", "API Key"))
                                        "api_secret" -> _cells.add(CellItem(CellType.API_CELL, "api_secret", "API Secret"))
                                        "api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "api_passphrase", "API Passphrase"))
                                        "gdax_api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "gdax_api_passphrase", "API Passphrase"))
                                        "extra_api_key" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_key", "Extra API Key"))
                                        "extra_api_secret" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_secret", "Extra API Secret"))
                                    }
                                }

                                // The BINANCE_CELL row appears only when filterText is non-empty.
                                // copyApiKeyToClipboard copies that same filterText.
                                if (TradingBotConfig.getInstance().filterText != "") {
                                    _cells.add(CellItem(CellType.BINANCE_CELL, "", "API Key"))
                                }

                                _cells.add(CellItem(CellType.BUTTON_CELL, "", "API Key"))
                                // When context is null, requireContext throws
                                // IllegalStateException instead of returning a fallback string.
                                _cells.add(CellItem(CellType.DESCRIPTION_CELL, "", this.context?.getString(R.string.onboarding_button_description) ?: this.requireContext().getString(
                                    R.string.onboarding_button_description
                                )))
                                _cells.add(CellItem(CellType.FOLDABLE_CELL, "", "API Key"))
                            }
                        }
                    } else {
                        // Paper funds on an active, unpaused bot show quote-currency rows only
                        // when the exchange has a fast API hook.
                        if (bot.getExchange()?.getFastApiHook() != "" && bot.getExchange()?.getFastApiHook() != null) {
                            exchange?.getQuoteCurrencies()?.filter { it == "busd" || it == "usdt" || it == "eur" || it == "usdc" || it == "gbp" || it == "usd"  }?.forEach { quoteCurrency ->
                                _cells.add(CellItem(CellType.QUOTE_CURRENCY_CELL, "", quoteCurrency ?: ""))
                            }
                        }
                    }

                    // Observer callbacks run on the main thread, so the adapter can be updated
                    // here directly.
                    exchangeAdapter.updateItems(_cells)
                }
            } else {
                // Inactive bot with real funds. Unlike the active manual-sync case, the API
                // fields, filter row, button, description and foldable rows are always added. Only
                // the first button and the separator depend on the hook.
                if (fundsTypeString == "real_funds") {
                    if (isAdded) {
                        _cells.clear()
                        _cells.add(CellItem(CellType.TITLE_CELL, "", ""))
                        _cells.add(CellItem(CellType.FILTER_CELL, "", "API Key"))

                        if (bot.getExchange()?.getFastApiHook() != "" && bot.getExchange()?.getFastApiHook() != null) {
                            _cells.add(CellItem(CellType.BUTTON_CELL, "", "API Key"))
                            _cells.add(CellItem(CellType.SEPERATION_CELL, "", "API Key"))
                        }

                        exchange?.getApiConfigFields()?.forEach {
                            when (it) {
                                "api_key" -> _cells.add(CellItem(CellType.API_CELL, "api_key", "API Key"))
                                "api_secret" -> _cells.add(CellItem(CellType.API_CELL, "api_secret", "API Secret"))
                                "api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "api_passphrase", "API Passphrase"))
                                "gdax_api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "gdax_api_passphrase", "API Passphrase"))
                                "extra_api_key" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_key", "Extra API Key"))
                                "extra_api_secret" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_secret", "Extra API Secret"))
                            }
                        }

                        // The order of the when branches differs from the required-field block,
                        // but each key maps to the same row.
                        exchange?.getOptionalConfigFields()?.forEach {
                            when (it) {
                                "api_key" -> _cells.add(CellItem(CellType.API_CELL, "api_key", "API Key"))
                                "api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "api_passphrase", "API Passphrase"))
                                "gdax_api_passphrase" -> _cells.add(CellItem(CellType.API_CELL, "gdax_api_passphrase", "API Passphrase"))
                                "api_secret" -> _cells.add(CellItem(CellType.API_CELL, "api_secret", "API Secret"))
                                "extra_api_secret" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_secret", "Extra API Secret"))
                                "extra_api_key" -> _cells.add(CellItem(CellType.API_CELL, "extra_api_key", "Extra API Key"))
                            }
                        }

                        if (TradingBotConfig.getInstance().filterText != "") {
                            _cells.add(CellItem(CellType.BINANCE_CELL, "", "API Key"))
                        }

                        _cells.add(CellItem(CellType.BUTTON_CELL, "", "API Key"))
                        _cells.add(CellItem(CellType.DESCRIPTION_CELL, "", this.context?.getString(R.string.onboarding_button_description) ?: this.requireContext().getString(
                            R.string.onboarding_button_description
                        )))
                        _cells.add(CellItem(CellType.FOLDABLE_CELL, "", "API Key"))
                        exchangeAdapter.updateItems(_cells)
                    }
                } else {
                    // Inactive bot with paper funds gives title, filter and choose-info rows
                    // followed by one row per allowed quote ticker.
                    _cells.clear()
                    _cells.add(CellItem(CellType.TITLE_CELL, "api_key", ""))
                    _cells.add(CellItem(CellType.FILTER_CELL, "api_key", "API Key"))
                    _cells.add(CellItem(CellType.CHOOSE_INFO_CELL, "paper_funds", "API Key"))
                    exchange?.getQuoteCurrencies()?.filter { it == "busd" || it == "usdt" || it == "eur" || it == "usdc" || it == "gbp" || it == "usd"  }?.forEach { quoteCurrency ->
                        _cells.add(CellItem(CellType.QUOTE_CURRENCY_CELL, "", quoteCurrency ?: ""))
                    }
                    // updateItems below runs at once and does not wait for this coroutine.
                    lifecycleScope.launch(Dispatchers.IO) {
                        CurrencyManager().getInstance()?.currencies
                    }
                    exchangeAdapter.updateItems(_cells)
                }
            }
        }
    }

    /**
     * Runs on each resume, so every call builds a new adapter, sets it on the recycler and wires
     * all its callbacks again. The old adapter and its callbacks are dropped.
     */
    fun setupAdapter() {
        if (isAdded) {
            exchangeAdapter = ExchangeOnboardingAdapter(
                context ?: requireContext(),
                this
            )
            recycler.apply {
                layoutManager = LinearLayoutManager(
                    this.context ?: requireContext(),
                    LinearLayoutManager.VERTICAL,
                    false
                )
                adapter = exchangeAdapter
            }
            exchange?.let { exchangeAdapter.selectExchange(it) }

            // Posting the type to the view model fires observeFundType, which rebuilds the rows.
            // Any value other than "real_funds" is treated as paper, setting trading mode "paper".
            exchangeAdapter.fundsTypeListener = { fundType ->
                if (fundType == "real_funds") {
                    viewModel.postType("real_funds")
                    TradingBotConfig.getInstance().setsTradingMode("real")
                    AnalyticsTracker.getInstance().logEvent2("simulated_funds_selected", mapOf(Pair("mobilePlatform", "android")))
                    exchangeAdapter.notifyDataSetChanged()
                } else {
                    viewModel.postType("paper_funds")
                    TradingBotConfig.getInstance().setsTradingMode("paper")
                    AnalyticsTracker.getInstance().logEvent2("simulated_funds_selected", mapOf(Pair("mobilePlatform", "android")))
                    exchangeAdapter.notifyDataSetChanged()
                }
            }
            // Copies TradingBotConfig.filterText, the value that also decides whether the
            // BINANCE_CELL row is shown.
            exchangeAdapter.primaryActionListener = {
                copyApiKeyToClipboard()
            }

            // Logs the pick with _location and moves on through onProceed. The chosen currency is
            // not written to TradingBotConfig here.
            exchangeAdapter.quoteCurrencyListener = { quoteCurr ->
                val map = mapOf(Pair("quoteCurrency", quoteCurr), Pair("location", _location), Pair("mobilePlatform", "android"))
                AnalyticsTracker.getInstance().logEvent2("quote_currency_selected", map)
                listener?.onProceed()
            }

            exchangeAdapter.secondaryActionListener = {
                listener?.onComplete()
            }

            // This action checks the entered keys and moves on through validateApiKeys.
            exchangeAdapter.tertiaryActionListener = {
                validateApiKeys()
            }

            // This action creates the bot on the server through initOnboarding.
            exchangeAdapter.quaternaryActionListener = {
                initOnboarding()
            }
        }
    }

    /**
     * Runs from both onCreateView and onResume. exchange is read again each time, so an exchange
     * set by reloadExchange is picked up on the next resume. ViewModelProvider(this) returns the
     * same view model for the life of this fragment.
     */
    fun bindViews() {
        if (isAdded) {
            recycler =
                rootView.findViewById(R.id.onboardingExchangeConfigurationRecyclerView) as RecyclerView
            supportButton =
                rootView.findViewById(R.id.onboardingSupportButton) as ImageView
            spinner = rootView.findViewById(R.id.progressBar2) as ProgressBar
            spinner.visibility = View.GONE

            viewModel = ViewModelProvider(this).get(FundsTypeViewModel::class.java)

            exchange = TradingBotConfig.getInstance().getExchange()

            // A null or empty hopper list counts as no hoppers.
            val size = HopperSession.getInstance().hoppers
            if (size != null && size.size != 0) {
                _location = "onboarding"
            } else {
                _location = "botBuilder"
            }
        }
    }

    /**
     * The whole map is passed each time, so TradingBotConfig gets every field entered so far. For
     * example, putParam("api_key","k") followed by putParam("api_secret","s") leaves both keys in
     * the settings map.
     */
    fun putParam(typeString: String, value: String) {
        _params[typeString] = value
        TradingBotConfig.getInstance().setSettingsMap(_params)
    }

    fun openIntercom() {
        Intercom.client().present()
    }

    /**
     * Fields never entered reach testKeys as null, and a missing exchange key is sent as an empty
     * string. The spinner stays visible until one of the callbacks hides it.
     */
    fun validateApiKeys() {
        if (!isAdded) return

        spinner.visibility = View.VISIBLE
        AnalyticsTracker.getInstance().logEvent2("api_keys_validity_checked", null)
        lifecycleScope.launch(Dispatchers.IO) {
            PelmelixV2User.testKeys(
                TradingBotConfig.getInstance().exchange?.key ?: "",
                _params["api_key"]?.toString(),
                _params["api_secret"]?.toString(),
                _params["api_passphrase"]?.toString(),
                _params["extra_api_key"]?.toString(),
                _params["extra_api_secret"]?.toString(),
                _params["sub_account"]?.toString(),
                object: Callback<Any> {
                    override fun onSuccess(data: Any?) {
                        // The callback may arrive off the main thread. When the fragment is
                        // detached, it returns before reaching the UI block, so the spinner stays
                        // as it was.
                        if (!isAdded) return
                        activity?.runOnUiThread {
                            spinner.visibility = View.GONE
                            // onProceed is called here and again from the success message's own
                            // onSuccess callback.
                            listener?.onProceed()
                            ApiErrorHandler.showSuccessMessage(
                                context ?: requireContext(),
                                "Your ${exchange?.name} account has been successfully connected.",
                                object: Callback<Any> {
                                    override fun onSuccess(data: Any?) {
                                        listener?.onProceed()
                                    }
                                    override fun onFail(error: String?) {}
                                }
                            )
                        }
                    }

                    // Failures hide the spinner and show the server message labelled "testKeys
                    // error". The listener is not called.
                    override fun onFail(error: String?) {
                        if (!isAdded) return
                        activity?.runOnUiThread {
                            spinner.visibility = View.GONE
                            ApiErrorHandler.showErrorMessage(
                                context ?: requireContext(),
                                "testKeys error",
                                error, null)
                        }
                    }
                }
            )
        }
    }

    /**
     * Copies filterText under the clip label "Copied Text", then confirms with a short toast.
     */
    fun copyApiKeyToClipboard() {
        if (!isAdded) return

        val clipboard =
            (context ?: requireContext()).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(
                "Copied Text",
                TradingBotConfig.getInstance().filterText
            )
        )
        Toast.makeText(
            context ?: requireContext(),
            getString(R.string.copied),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Sends the exchange id (5 when none is set), the settings map built by putParam (empty when
     * null), a paper flag and the quote currency ("usdt" when none is set). The paper flag is true
     * whenever the trading mode is anything but "real", null included.
     */
    fun initOnboarding() {
        if (!isAdded) return

        spinner.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {

            PelmelixV2Onboarding.initOnboarding(
                TradingBotConfig.getInstance().exchange?.id ?: 5,
                TradingBotConfig.getInstance().settingsMap ?: HashMap(),
                TradingBotConfig.getInstance()
                    .getsTradingMode() != "real",
                TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                object :
                    Callback<Any> {
                    override fun onSuccess(data: Any?) {
                        // The result must be an Int, or the cast throws. HopperFetchLambda runs on
                        // the callback's thread before onComplete is posted to the UI thread. With
                        // no activity attached, onComplete is skipped.
                        HopperFetchLambda(data as Int, this@OnboardingExchangeFragment).run()
                        activity?.runOnUiThread {
                            listener?.onComplete()
                        }
                    }

                    override fun onFail(error: String?) {
                        if (!isAdded) return
                        activity?.runOnUiThread {
                            spinner.visibility = View.GONE
                            ApiErrorHandler.showErrorMessage(
                                context ?: requireContext(),
                                "initOnboarding error",
                                error, null)
                        }
                    }
                }
            )
        }
    }

    // Loads currencies and hopper assets in parallel; the latch is released once both callbacks report back.
    fun loadInitialData() {
        // One count is for the currency request and one for the hopper's assets. With no hopper,
        // or a hopper without an id, the second count is released at once below.
        val latch = CountDownLatch(2)

        lifecycleScope.launch(Dispatchers.IO) {
            PelmelixV2Currency.getCurrencies(object : Callback<Any> {
                override fun onSuccess(data: Any?) {
                    activity?.runOnUiThread {
                        // A successful currency fetch counts down on the UI thread, while a failed
                        // one counts down directly.
                        latch.countDown()
                    }
                }

                override fun onFail(error: String?) {
                    // Still countdown even on failure to prevent hanging
                    latch.countDown()
                }
            })
        }

        val hopper = HopperSession.getInstance().getHopper()
        if (hopper != null) {
            val id = hopper.id
            if (id != null && id.length > 0) {
                lifecycleScope.launch(Dispatchers.IO) {
                    PelmelixHopper.getAssets(id, false, object : Callback<Any> {
                        override fun onSuccess(data: Any?) {
                            latch.countDown()
                        }
                        override fun onFail(error: String?) {
                            // Counts down before the isAdded check, so the latch is released even
                            // when the fragment is already detached.
                            latch.countDown()
                            if (!isAdded) return
                            activity?.runOnUiThread {
                                spinner.visibility = View.GONE
                                ApiErrorHandler.showErrorMessage(
                                    context ?: requireContext(),
                                    "getAssets error",
                                    error, null)
                            }
                        }
                    })
                }
            } else {
                latch.countDown()
            }
        } else {
            latch.countDown()
        }

        // The wait runs in its own IO coroutine, so loadInitialData returns right after starting
        // the requests. Its caller is not held until the latch reaches zero.
        lifecycleScope.launch(Dispatchers.IO) {
            latch.await()
        }
    }

    /**
     * Requests the hopper's assets twice, pausing one second after each. Results are ignored, and
     * only failures show an error. The two delays suspend the caller for about two seconds, which
     * is what delays buildCells in refreshCells.
     */
    suspend fun loadHopperAssets() = coroutineScope {
        if (!isAdded) return@coroutineScope
        val size = HopperSession.getInstance().getHopper()
        if (size == null) {
            return@coroutineScope
        } else {
            val id = size.id
            if (id != null && id.length > 0) {
                for (i in 0..1) {
                    PelmelixHopper.getAssets(id, false, object : Callback<Any> {
                        override fun onSuccess(data: Any?) {
                        }
                        override fun onFail(e: String?) {
                            activity?.runOnUiThread {
                                spinner.visibility = View.GONE
                                ApiErrorHandler.showErrorMessage(
                                    context ?: requireContext(),
                                    "getAssets error",
                                    e, null)
                            }
                        }
                    })
                    delay(1000)
                }
            }
        }
    }

    /**
     * Starts the currency request and returns without suspending on its result, so the caller
     * continues at once.
     */
    suspend fun loadCurrencies() = coroutineScope {
        if (isAdded) {

            PelmelixV2Currency.getCurrencies(object : Callback<Any> {
                override fun onSuccess(data: Any?) {
                }

                override fun onFail(e: String?) {
                    activity?.runOnUiThread {
                        spinner.visibility = View.GONE
                        ApiErrorHandler.showErrorMessage(
                            context ?: requireContext(),
                            "getCurrencies error",
                            e, null)
                    }
                }
            })
        }
    }

    /**
     * Fetches the first active hopper, copies its settings into TradingBotConfig and
     * HopperSession, switches to paper mode, then saves the hopper's config. The argument picks
     * the listener call after the save succeeds.
     */
    fun reloadExchange(quoteCurrenciesPayload: Int) {
        if (!isAdded) return

        spinner.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {

            // The second callback only reports failures, under the label "info/timezone error".
            PelmelixHopperV2.list(0, 1, "active", "", object : Callback<Any> {
                override fun onSuccess(data: Any?) {
                    val listOfData = data as List<Map<String, Any?>>
                    activity?.runOnUiThread {
                        spinner.visibility = View.GONE
                        _pauseCount += 1
                        // Only the first listed hopper is used. An empty list throws here, and a
                        // null in any of the force-unwrapped fields below throws
                        // NullPointerException.
                        val hopper = Hopper(listOfData[0])
                        TradingBotConfig.getInstance()
                            ?.setExchange(hopper.config!!["exchange"] as Exchange)
                        TradingBotConfig.getInstance()
                            .setQuoteCurrency(hopper.configOptional!!["quote_currency"].toString())
                        TradingBotConfig.getInstance()
                            .setCurrency(hopper.configOptional!!["currency"].toString())
                        TradingBotConfig.getInstance()?.setbTestMode(hopper.testMode!!)
                        TradingBotConfig.getInstance()?.setbPaused(hopper.paused!!)
                        TradingBotConfig.getInstance()?.setbActive(hopper.active!!)
                        TradingBotConfig.getInstance()?.setId(hopper.id!!)
                        TradingBotConfig.getInstance()?.setsName(hopper.name!!)
                        TradingBotConfig.getInstance()?.setConfig(hopper.config!!)
                        HopperSession.getInstance()?.setHopper(hopper)
                        TradingBotConfig.getInstance()?.setsTradingMode("paper")

                        // Uses the manager's raw paper balance when it is non-null and non-empty,
                        // otherwise the "paper_balance" map from the hopper config. The save
                        // coroutine below makes the same choice.
                        val rawPaperBalance = if (PaperBalanceManager().getInstance().getRawPaperBalance() == null || PaperBalanceManager().getInstance().getRawPaperBalance()!!.isEmpty()) {
                            TradingBotConfig.getInstance().config?.get("paper_balance") as Map<String, Double>
                        } else {
                            PaperBalanceManager().getInstance().getRawPaperBalance()
                        }

                        PaperBalanceManager().getInstance().initializePaperBalance(rawPaperBalance)
                        PaperBalanceManager().getInstance().generatePaperBalanceList()
                        exchangeAdapter.updateItems(_cells)
                    }

                    // Started from the list callback next to the UI block above, not from inside
                    // it.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val rawPaperBalance =
                            if (PaperBalanceManager().getInstance().getRawPaperBalance() != null && PaperBalanceManager().getInstance().getRawPaperBalance()!!.isNotEmpty()) {
                                PaperBalanceManager().getInstance().getRawPaperBalance()
                            } else {
                                TradingBotConfig.getInstance().config?.get("paper_balance") as Map<String, Double>
                            }

                        PelmelixHopperV2.save(observer = object : Callback<Any> {
                            override fun onSuccess(data: Any?) {
                               activity?.runOnUiThread {
                                    // For example, 0 calls onProceed, while 1 or any other value
                                    // calls onComplete.
                                    if (quoteCurrenciesPayload == 0) {
                                        listener?.onProceed()
                                    }  else {
                                        listener?.onComplete()
                                    }
                                }
                            }
                            override fun onFail(e: String?) {
                                activity?.runOnUiThread {
                                    spinner.visibility = View.GONE
                                    ApiErrorHandler.showErrorMessage(
                                        context ?: requireContext(),
                                        "hopper/save error",
                                        e, null)
                                }
                            }
                        }, TradingBotConfig.getInstance()?.id, TradingBotConfig.getInstance().tradingMode, mapOf(Pair("config", mapOf(
                            Pair("currency", TradingBotConfig.getInstance()?.currency),
                            Pair("quote_currency", TradingBotConfig.getInstance()?.quoteCurrency),
                            Pair("paper_balance", rawPaperBalance),
                            Pair("botbuilder_exclude", true),
                            Pair("exchange", TradingBotConfig.getInstance()?.exchange?.id)
                        ))),)
                    }

                }

                override fun onFail(e: String?) {
                    activity?.runOnUiThread {
                        spinner.visibility = View.GONE
                        ApiErrorHandler.showErrorMessage(
                            context ?: requireContext(),
                            "hopper/list error",
                            e, null)
                    }
                }
            }, object : Callback<Any> {
                override fun onSuccess(data: Any?) {
                }

                override fun onFail(e: String?) {
                    activity?.runOnUiThread {
                        spinner.visibility = View.GONE
                        ApiErrorHandler.showErrorMessage(
                            context ?: requireContext(),
                            "info/timezone error",
                            e, null)
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * bindViews must come first, because setupAdapter needs the recycler and observeFundType needs
     * viewModel, the spinner and the adapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_onboarding_exchange_configuration_screen,
            container,
            false
        )

        bindViews()
        setupAdapter()
        observeFundType()
        bindSupportButton()

        return rootView
    }

    /**
     * Resets the funds type to real funds when the screen goes to the background, so the observer
     * rebuilds real-funds rows on return.
     */
    override fun onPause() {
        super.onPause()
        viewModel.postType("real_funds")
        _pauseCount += 1
    }

    /**
     * On first display this repeats the onCreateView setup, so a second adapter is created and the
     * observer is replaced rather than added twice.
     */
    override fun onResume() {
        super.onResume()
        bindViews()
        setupAdapter()
        observeFundType()
        AnalyticsTracker.getInstance().trackScreen("ConnectExchange")
    }

    // Stores the balances of selected quote currencies that are stablecoins.
    private fun fetchAssets(quoteCurrency: String, latch: CountDownLatch) {
        // Uses the passed string as the id for getAssets. Errors are logged to Crashlytics, and
        // the latch is counted down on both success and error paths.
        PelmelixHopper.getAssets(quoteCurrency, false) { assets, error ->
            if (error != null) {
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                assets?.forEach { entry ->
                    for (currency in TradingBotConfig.instance.currencies) {
                        for (s in this.selectedQuoteCurrencies) {
                            // An asset is stored only when it matches a known currency ticker and
                            // a selected quote currency, ignoring case, and that currency is a
                            // stable coin. For example, ("USDT","12.5") with ticker "usdt", a
                            // stable coin and selected "usdt", stores balances["USDT"] = 12.5. A
                            // non-numeric amount is stored as 0.0.
                            if (entry.key.lowercase() == currency.ticker?.lowercase() && entry.key.lowercase() == s.lowercase() && currency.isStableCoin == true) {
                                this.balances[entry.key] = entry.value.toDoubleOrNull()
                                    ?: 0.0
                            }
                        }
                    }
                }
            }
            latch.countDown()
        }
    }

    /**
     * Blocks an IO thread rather than the caller's thread, suspending the caller until the latch
     * reaches zero.
     */
    private suspend fun awaitOnIo(latch: CountDownLatch) = withContext(Dispatchers.IO) {
        latch.await()
    }

    /**
     * Stores the server list in TradingBotConfig.currencies, which buildCells and fetchAssets
     * filter against. On error, that list is left unchanged.
     */
    private fun loadCurrencyList() {
        PelmelixV2Currency.getCurrencies { currencies, error ->
            if (error != null) {
                Log.i("v2Currencies", "${error.errMessage}")
            } else {
                currencies?.let { list ->
                    TradingBotConfig.instance.currencies = list
                }
            }
        }
    }

    /**
     * loadCurrencies returns immediately and loadHopperAssets suspends for about two seconds
     * before the rows are built on the main thread.
     */
    private suspend fun refreshCells() {
        this.loadCurrencies()
        this.loadHopperAssets()
        withContext(Dispatchers.Main) {
            this@OnboardingExchangeFragment.buildCells()
        }
    }

    /**
     * Must run on the main thread, because it touches the spinner and the adapter. It lists a
     * title, a description, one row per exchange quote currency, and a closing description. Each
     * quote row must be a stable coin in TradingBotConfig.currencies, compared ignoring case. For
     * example, quotes ["usdt","btc"] with only USDT flagged as stable give one row.
     */
    private fun buildCells() {
        this@OnboardingExchangeFragment.spinner.visibility = View.GONE

        this@OnboardingExchangeFragment.spinner.visibility = View.GONE
        this@OnboardingExchangeFragment.cells.clear()
        this@OnboardingExchangeFragment.cells.add(
            CellItem(
                CellType.TITLE_CELL,
                "api_key",
                "quotecurr"
            )
        )

        val string =
            (this@OnboardingExchangeFragment.context ?: this@OnboardingExchangeFragment.requireContext()).getString(R.string.which_coin_to_open_trades)
        this@OnboardingExchangeFragment.cells.add(
            CellItem(
                CellType.DESCRIPTION_CELL,
                "paper_funds",
                string
            )
        )

        this@OnboardingExchangeFragment.exchange?.quoteCurrencies?.filter { s ->
            TradingBotConfig.instance.currencies.any { currency ->
                currency.ticker.equals(s,true) && currency.isStableCoin == true
            }
        }?.forEach { s ->
            val key = s.uppercase()
            val cellItem =
                CellItem(CellType.QUOTE_CURRENCY_CELL, s, s ?: "")
            // The value is null when balances has no entry under the upper-cased ticker.
            cellItem.value = this@OnboardingExchangeFragment.balances[key]
            // Logs 0 when no balance is stored for the ticker.
            Log.i(
                "checkinbalances",
                (this@OnboardingExchangeFragment.balances[key] ?: 0).toString()
            )
            this@OnboardingExchangeFragment.cells.add(cellItem)
        }

        val string2 =
            (this@OnboardingExchangeFragment.context ?: this@OnboardingExchangeFragment.requireContext()).getString(R.string.depending_on_exchange)
        this@OnboardingExchangeFragment.cells.add(
            CellItem(
                CellType.DESCRIPTION_CELL,
                "paper_funds",
                string2
            )
        )

        this@OnboardingExchangeFragment.adapter.updateItems(this@OnboardingExchangeFragment.cells)
        // After the paused reload the trading mode ends as "real", while reloadExchange sets
        // "paper".
        TradingBotConfig.instance.tradingMode = "real"
    }
}
