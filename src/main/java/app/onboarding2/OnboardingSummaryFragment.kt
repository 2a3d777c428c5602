/*
 * Shows a summary of the trading bot being configured and, when its button is pressed, starts the
 * remote calls that set it up. Each time the screen resumes, the fragment reads the
 * TradingBotConfig and HopperSession singletons, builds a list of DetailItem rows and hands it to
 * OnboardingSummaryAdapter. Pressing the button disables it, shows the shared loader and launches
 * background coroutines. The callback classes at the bottom receive the results: they log failures
 * to Crashlytics, re-enable the button or dismiss the loader, and on success store the hopper in
 * HopperSession and open the main tab screen. Views must be bound before any listener or callback
 * touches createBotButton, because it is lateinit.
 */
package app.onboarding2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.model.detail.DetailItem
import onboardingsummary.CellType
import app.onboarding.summary.OnboardingSummaryAdapter
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.main_screen.OnboardingMainScreen
import com.mellavel.screens.tutorial.onboarding.selected_coins_screen.main_screen.OnboardingSelectedCoinsScreen
import com.google.android.material.button.MaterialButton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.PelmelixHopper
import alert.AlertDialogManager
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogResult
import dialog.DialogType
import unnamed.Hopper
import unnamed.HopperConfig
import unnamed.PelmelixV2Onboarding

/**
 * Nothing is kept in savedInstanceState. Every row and flag is read again from the
 * TradingBotConfig and HopperSession singletons, so a recreated fragment shows whatever those
 * singletons hold at that moment.
 */
class OnboardingSummaryFragment : Fragment() {

    /**
     * Assigned only in onCreateView. bindViews dereferences it, so calling bindViews before the
     * view exists throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    /**
     * A new adapter is created on every setupRecycler call, which means on every resume. Nothing
     * should keep a reference to an older instance.
     */
    lateinit var summaryAdapter: OnboardingSummaryAdapter

    /**
     * The same list instance is cleared and refilled by buildSummaryCells and then passed to the
     * adapter through updateItems.
     */
    var summaryCells: MutableList<DetailItem> = mutableListOf()
    /**
     * Enabled on every resume, disabled at the start of loadAndFinish, and re-enabled on the main
     * thread by the error paths of the creation callbacks.
     */
    lateinit var createBotButton: MaterialButton
    /**
     * Used as text for createCopyBot and as an int for getHopper, so both calls receive the same
     * value.
     */
    var selectedCount: Int = 0
    @JvmField var entryLocation: String = ""
    fun getEntryLocation() = entryLocation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.onboarding_summary_fragment, container, false)
        // Binding here makes the view fields usable as soon as the view exists, before onResume
        // runs.
        bindViews()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Binding again on resume recomputes entryLocation, since the hoppers in HopperSession can
        // change while another screen is in front.
        bindViews()
        // The rows are built before setupRecycler so that updateItems receives the current list.
        buildSummaryCells()
        setupRecycler()
        bindClickListener()
        // Undoes the disable done in loadAndFinish, so the button is tappable again when the user
        // returns to this screen.
        createBotButton.isEnabled = true
        AnalyticsTracker.getInstance().trackScreen("Summary")
    }

    /**
     * Setup Recycler view and its adapter
     */
    fun setupRecycler() {
        summaryAdapter = OnboardingSummaryAdapter(requireContext())
        recycler.layoutManager = LinearLayoutManager(recycler.context ?: requireContext(), LinearLayoutManager.VERTICAL, false)
        recycler.adapter = summaryAdapter
        // Opens the selected-coins screen as a new activity. When the user comes back, onResume
        // rebuilds both the rows and the adapter.
        summaryAdapter.onCloseListener = {
            val intent = Intent(requireContext(), OnboardingSelectedCoinsScreen::class.java)
            requireContext().startActivity(intent)
        }
        summaryAdapter.updateItems(summaryCells)
    }

    /**
     * Binds the click listeners
     */
    private fun bindClickListener() {
        createBotButton.setOnClickListener {

            // Events are tagged with the same entryLocation that bindViews computed, so they match
            // the session state at the last resume.
            var trackMap = mapOf(
                    "location" to entryLocation,
                    "mobilePlatform" to "android"
            )

            AnalyticsTracker.getInstance().logEvent2("start_trading_selected",trackMap)

            // The trial event is logged only when auto sync is on, and it is logged in addition to
            // the start event above, not instead of it.
            if(TradingBotConfig.getInstance().getAutoSync()){
                AnalyticsTracker.getInstance().logEvent2("trial_user_trading_started", mapOf("mobilePlatform" to "android"))
            }

            // Analytics are logged first, so both events are recorded even if loadAndFinish later
            // fails.
            loadAndFinish()
        }
    }

    /**
     * Binds all the views
     */
    fun bindViews() {
        recycler = rootView.findViewById(R.id.onboardingSummaryScreenRecyclerView)
        createBotButton = rootView.findViewById(R.id.onboardingSummaryScreenNextButton)
        // "onboarding" is chosen only when the hoppers list is non-null and non-empty. For
        // example, null gives "botBuilder", an empty list gives "botBuilder", and one hopper gives
        // "onboarding".
        entryLocation = if(HopperSession.getInstance()?.hoppers != null && HopperSession.getInstance()?.hoppers?.size != 0){
            "onboarding"
        } else {
            "botBuilder"
        }
    }

    /**
     * Creates the mutable list for recycler data
     */
    fun buildSummaryCells() {
        val tradingBotConfig = TradingBotConfig.getInstance()
        // Only the exact string "real" selects the real-trading rows. Any other mode, including
        // null, falls through to the paper-trading branch.
        val isRealTrade = tradingBotConfig.getTradingMode() == "real"

        if (isRealTrade) {
            // Clearing first stops repeated resumes from appending duplicate rows.
            summaryCells.clear()

            // Title and exchange rows carry empty texts. The adapter receives their content only
            // through the CellType.
            summaryCells.add(DetailItem(CellType.TITLE_CELL, "", ""))
            summaryCells.add(DetailItem(CellType.EXCHANGE_CELL, "", ""))

            // Each configured component adds a labelled row, and a null name shows as an empty
            // value. A config with both a signal and a strategy therefore gets two TEXT_CELL rows,
            // in this order.
            tradingBotConfig.getCopyBot()?.let {
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.name), it.name ?: ""))
            }

            tradingBotConfig.getSignal()?.let { 
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.signal), it.name ?: ""))
            }

            tradingBotConfig.getStrategy()?.let { 
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.strategy), it.name ?: ""))
            }
            tradingBotConfig.getPortfolioBot()?.let {
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.strategy), it.name ?: ""))
            }

            // The coin selection row appears only when no portfolio bot is configured.
            if (tradingBotConfig.getPortfolioBot() == null) {
                summaryCells.add(DetailItem(CellType.SELECTED_COINS_CELL, "", ""))
            }

            // The code is lowercased before matching, so "USDC" and "usdc" both give the USD Coin
            // label. Null or any unlisted code falls to the Tether label.
            val quoteCurrency = when (tradingBotConfig.getQuoteCurrency()?.lowercase()) {
                "eur" -> "Euro(EUR)"
                "usd" -> "United States Dollar(USD)"
                "busd" -> "Binance USD(BUSD)"
                "tusd" -> "True USD(TUSD)"
                "usdc" -> "USD Coin(USDC)"
                else -> "Tether(USDT)"
            }
            summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.quote_currency), quoteCurrency))

            val subscription = tradingBotConfig.getSubscriptionPlanId()
            if (subscription.isNullOrEmpty()) {
                // The negated condition amounts to "at most one hopper, or no list". For example,
                // 0 or 1 hoppers add the trial row, while 2 hoppers add nothing.
                if (!(HopperSession.getInstance()?.hoppers?.isNotEmpty() == true && (HopperSession.getInstance()?.hoppers?.size ?: 0) > 1)) {
                    summaryCells.add(
                        DetailItem(
                            CellType.TEXT_CELL,
                            getString(R.string.subscription),
                            getString(R.string.three_day_free_trial)
                        )
                    )
                }
            } else {
                // Only the first character is uppercased and the rest is kept as stored. For
                // example, "basic" becomes "Basic".
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.subscription),
                    subscription.replaceFirstChar { it.uppercase() }
                ))
            }

            // The real branch always ends with exactly one closing row: the portfolio row for a
            // copy bot, otherwise the bot settings row.
            if (tradingBotConfig.getCopyBot() != null) {
                summaryCells.add(DetailItem(CellType.PORTFOLIO_CELL, "", ""))
            } else {
                summaryCells.add(DetailItem(CellType.BOT_SETTINGS_CELL, "", ""))
            }

        } else {
            // The paper branch differs from the real branch in four ways: it adds a paper-trading
            // tick row, has no portfolio bot name row, labels a stored plan with R.string.plan,
            // and omits the closing row for copy and portfolio bots.
            summaryCells.clear()

            summaryCells.add(DetailItem(CellType.TITLE_CELL, "", ""))
            summaryCells.add(DetailItem(CellType.EXCHANGE_CELL, "", ""))
            summaryCells.add(DetailItem(CellType.TICK_CELL, getString(R.string.paper_trading), ""))

            tradingBotConfig.getCopyBot()?.let {
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.name), it.name ?: ""))
            }

            tradingBotConfig.getSignal()?.let {
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.signal), it.name ?: ""))
            }

            tradingBotConfig.getStrategy()?.let {
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.strategy), it.name ?: ""))
            }

            if (tradingBotConfig.getPortfolioBot() == null) {
                summaryCells.add(DetailItem(CellType.SELECTED_COINS_CELL, "", ""))
            }

            val quoteCurrency = when (tradingBotConfig.getQuoteCurrency()?.lowercase()) {
                "eur" -> "Euro (EUR)"
                "usd" -> "United States Dollar (USD)"
                "busd" -> "Binance USD (BUSD)"
                "tusd" -> "True USD (TUSD)"
                "usdc" -> "USD Coin (USDC)"
                else -> "Tether (USDT)"
            }
            summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.quote_currency), quoteCurrency))

            val subscription = tradingBotConfig.getSubscriptionPlanId()
            if (subscription.isNullOrEmpty()) {
                // Skip the free trial cell when the user already has more than one hopper
                if (!(HopperSession.getInstance()?.hoppers?.isNotEmpty() == true && (HopperSession.getInstance()?.hoppers?.size ?: 0) > 1)) {
                    summaryCells.add(
                        DetailItem(
                            CellType.TEXT_CELL,
                            getString(R.string.subscription),
                            getString(R.string.three_day_free_trial)
                        )
                    )
                }
            } else {
                summaryCells.add(DetailItem(CellType.TEXT_CELL, getString(R.string.plan),
                    subscription.replaceFirstChar { it.uppercase() }
                ))
            }

            // In paper mode, the settings row is shown only when the bot is neither a copy bot nor
            // a portfolio bot.
            if (tradingBotConfig.getCopyBot() == null && tradingBotConfig.getPortfolioBot() == null) {
                summaryCells.add(DetailItem(CellType.BOT_SETTINGS_CELL, "", ""))
            }
        }
    }

    /**
     * Renames the bot with the given id. The name is the capitalised exchange name, "#", a random
     * number from 1 to 999, the quote code and the bot string. For example, exchange "alpha",
     * quote "usdt" and draw 42 give "Alpha #42 usdt " followed by that string.
     */
    fun createBot(id: String) {
        // This loader is dismissed by ShowErrorDialogCallback once updateConfig answers, whether
        // it succeeds or fails.
        LoaderManager.getInstance()
            .showLoader(requireContext())

        val settingsMap = mutableMapOf<String, Any>()
        val tradingBotConfig = TradingBotConfig.getInstance()
        settingsMap["name"] = run{
            val exchange = tradingBotConfig.getExchange()?.name?.replaceFirstChar { it.uppercase() }
            val quote =  tradingBotConfig.getQuoteCurrency() ?: "USDT"
            val randomInt = Random.nextInt(1, 1000)
            "$exchange #${randomInt} $quote ${context?.getString(R.string.bot)}"
        }

        // updateConfigCoroutine launches its own IO coroutine, so this outer launch only returns
        // control to the caller straight away.
        CoroutineScope(Dispatchers.IO).launch {
            updateConfigCoroutine(id,settingsMap,this@OnboardingSummaryFragment)
        }
    }

    /**
     * Creates the bot in one of two ways. When retryCount is non-zero, createOnboardingHopper is
     * called with that count. When it is zero, initOnboarding is called and its returned id goes
     * to onHopperCreated. The defaults used are exchange id 5, an empty settings map, "usdt" and
     * risk "low".
     */
    private fun createBot() {
        CoroutineScope(Dispatchers.IO).launch {
            if (TradingBotConfig.getInstance().retryCount != 0) {
                PelmelixV2Onboarding.createOnboardingHopper(
                    TradingBotConfig.getInstance().retryCount,
                    TradingBotConfig.getInstance().showBanner,
                    TradingBotConfig.getInstance().showHelp,
                    TradingBotConfig.getInstance().showIntro,
                    TradingBotConfig.getInstance().autoSync,
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                    null,
                    TradingBotConfig.getInstance().riskLevel ?: "low",
                    null,
                    0
                ) { _: String, error: HopperAPIError? ->
                    if (error != null) {
                        // Both error paths here log the message and re-enable the button through
                        // Dispatchers.Main, so the view is touched on the main thread whatever
                        // thread the callback uses.
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("CreateOnboardingHopper Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        // onHopperCreated only dismisses the loader, so nothing on this path
                        // navigates away from the screen.
                        onHopperCreated(TradingBotConfig.getInstance().retryCount)
                    }
                }
            } else {
                PelmelixV2Onboarding.initOnboarding(
                    TradingBotConfig.getInstance().exchange?.id ?: 5,
                    TradingBotConfig.getInstance().settingsMap ?: HashMap(),
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt"
                ) { hopperId: Int, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Skip Onboarding Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        onHopperCreated(hopperId ?: 0)
                    }
                }
            }
        }
    }

    /**
     * Creates the portfolio variant. It passes the portfolio bot id converted to Int, the literal
     * 6 and no risk level. In the zero retryCount case it chains two remote calls: initOnboarding
     * supplies the id, which is then passed to createOnboardingHopper.
     */
    private fun createPortfolioBot() {
        CoroutineScope(Dispatchers.IO).launch {
            // Reuse the existing hopper, otherwise start the onboarding first to get one
            if (TradingBotConfig.getInstance().retryCount != 0) {
                PelmelixV2Onboarding.createOnboardingHopper(
                    TradingBotConfig.getInstance().retryCount,
                    TradingBotConfig.getInstance().showBanner,
                    TradingBotConfig.getInstance().showHelp,
                    TradingBotConfig.getInstance().showIntro,
                    TradingBotConfig.getInstance().autoSync,
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                    null,
                    null,
                    TradingBotConfig.getInstance().portfolioBot?.id?.toInt(),
                    6
                ) { _: String, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("CreateOnboardingHopper Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        AnalyticsTracker.getInstance().track(
                            "hopper_created_success",
                            mapOf(
                                "exchange" to (TradingBotConfig.getInstance().exchange?.name ?: ""),
                                "botType" to "portfolio_bot",
                                "buying" to TradingBotConfig.getInstance().showBanner,
                                "selling" to TradingBotConfig.getInstance().showHelp,
                                "autosync" to TradingBotConfig.getInstance().autoSync,
                                "location" to entryLocation
                            )
                        )
                        // The hopper is selected only when the session already holds at least one
                        // hopper. Selecting it opens the main screen through
                        // HopperSelectionCallback.
                        if ((HopperSession.getInstance().hoppers?.size ?: 0) > 0) {
                            selectHopper(TradingBotConfig.getInstance().retryCount.toString())
                        }
                        onHopperCreated(TradingBotConfig.getInstance().retryCount)
                    }
                }
            } else {
                PelmelixV2Onboarding.initOnboarding(
                    TradingBotConfig.getInstance().exchange?.id ?: 5,
                    TradingBotConfig.getInstance().settingsMap ?: HashMap(),
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt"
                ) { hopperId: Int, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Skip Onboarding Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        // This call runs only after initOnboarding succeeds, so an error from
                        // either step stops the chain and re-enables the button.
                        PelmelixV2Onboarding.createOnboardingHopper(
                            hopperId ?: 0,
                            TradingBotConfig.getInstance().showBanner,
                            TradingBotConfig.getInstance().showHelp,
                            TradingBotConfig.getInstance().showIntro,
                            TradingBotConfig.getInstance().autoSync,
                            TradingBotConfig.getInstance().tradingMode != "real",
                            TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                            null,
                            null,
                            TradingBotConfig.getInstance().portfolioBot?.id?.toInt(),
                            6
                        ) { _: String, createError: HopperAPIError? ->
                            if (createError != null) {
                                print(createError)
                                FirebaseCrashlytics.getInstance()
                                    .log("CreateOnboardingHopper Error : " + createError.errMessage)
                                CoroutineScope(Dispatchers.Main).launch {
                                    createBotButton.isEnabled = true
                                }
                            } else {
                                // This success event adds mobilePlatform, which the event in the
                                // retry branch above does not include.
                                AnalyticsTracker.getInstance().track(
                                    "hopper_created_success",
                                    mapOf(
                                        "exchange" to (TradingBotConfig.getInstance().exchange?.name ?: ""),
                                        "botType" to "portfolio_bot",
                                        "buying" to TradingBotConfig.getInstance().showBanner,
                                        "selling" to TradingBotConfig.getInstance().showHelp,
                                        "autosync" to TradingBotConfig.getInstance().autoSync,
                                        "location" to entryLocation,
                                        "mobilePlatform" to "android"
                                    )
                                )
                                // The trial event is logged in addition to the success event, and
                                // only when auto sync is on.
                                if (TradingBotConfig.getInstance().autoSync) {
                                    AnalyticsTracker.getInstance().track(
                                        "trial_user_hopper_created",
                                        mapOf(
                                            "trial_hopper_type" to "portfolio_bot",
                                            "mobilePlatform" to "android"
                                        )
                                    )
                                }
                                if ((HopperSession.getInstance().hoppers?.size ?: 0) > 0) {
                                    selectHopper((hopperId ?: 0).toString())
                                }
                                onHopperCreated(hopperId ?: 0)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The selection callback stores the hopper in HopperSession and then opens the tab bar through
     * the host activity, even on error. The fragment must therefore still be attached to an
     * OnboardingMainScreen when it answers.
     */
    fun selectHopper(hopperId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            HopperSession.getInstance().getAndSelectHopper(hopperId, HopperSelectionCallback(this@OnboardingSummaryFragment))
        }
    }

    /**
     * Only dismisses the loader on the main thread. The id is not used here; navigation is left to
     * the selection callbacks.
     */
    fun onHopperCreated(hopperId: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            LoaderManager.getInstance().dismissLoader()
        }
    }

    /**
     * Sends the copy bot request using the credentials stored in the settings map. The result goes
     * to OnHopperCreatedCallback, which then loads the hopper and opens the main screen.
     */
    fun submitCopyBot() {
        CoroutineScope(Dispatchers.IO).launch {
            val tradingBotConfig = TradingBotConfig.getInstance()
            val copyId =  tradingBotConfig.getCopyBot()?.id ?: ""
            val virtual =  tradingBotConfig.getTradingMode() != "real"
            // "as String?" yields null for a missing key but throws ClassCastException if the map
            // holds a non-string value under that key.
            val apiKey  =  tradingBotConfig.getSettingsMap()["api_key"] as String?
            val apiSecret =  tradingBotConfig.getSettingsMap()["api_secret"] as String?
            val apiPassphrase =  tradingBotConfig.getSettingsMap()["api_passphrase"] as String?
            val extraApiKey =  tradingBotConfig.getSettingsMap()["extra_api_key"] as String?
            val extraApiSecret =  tradingBotConfig.getSettingsMap()["extra_api_secret"] as String?

            PelmelixHopper.createCopyBot(selectedCount.toString(), copyId,virtual,apiKey,apiSecret,apiPassphrase,extraApiKey,extraApiSecret,
                true, false, OnHopperCreatedCallback(this@OnboardingSummaryFragment))
        }
    }

    /**
     * The button is disabled before any work starts, so a second tap cannot launch a parallel run
     * while the loader is up.
     */
    fun loadAndFinish() {
        createBotButton.isEnabled = false
        LoaderManager.getInstance().showLoader(requireContext())

        CoroutineScope(Dispatchers.IO).launch {
            val tradingBotConfig = TradingBotConfig.getInstance()

            // Collect jobs to await
            val jobs = mutableListOf<Job>()
            // One async job is added for each component present. For example, a signal and a
            // strategy without a portfolio bot give two jobs, which run concurrently. Their
            // results are never read; they are used only as Jobs to wait on.
            tradingBotConfig.getSignal()?.let { jobs.add(async { initOnboardingCoroutine(this@OnboardingSummaryFragment) }) }
            tradingBotConfig.getStrategy()?.let { jobs.add(async { InitOnboardingSuspend(this@OnboardingSummaryFragment) }) }
            tradingBotConfig.getPortfolioBot()?.let { jobs.add(async { StartOnboardingSuspend(this@OnboardingSummaryFragment) }) }

            // Waits for every job. A failure in any async child cancels this launch and its
            // siblings, so the reset and navigation below are skipped.
            jobs.joinAll()

            // The reset runs on the main thread and only after all jobs have finished.
            withContext(Dispatchers.Main) {
                ResetOnboardingSuspend()
            }

            // Only copy bots navigate from here. The cast requires the fragment to still be
            // attached to an OnboardingMainScreen, and it throws otherwise.
            if (tradingBotConfig.getCopyBot() != null) {
                (context as OnboardingMainScreen).openTabBarMain()
            }
        }
    }

    /**
     * Shows the loader, then runs StartHopperJob with the given id and this fragment on an IO
     * coroutine. The loader stays up until some later step dismisses it.
     */
    fun submitSelection(i: Int) {
        LoaderManager.getInstance().showLoader(requireContext())
        CoroutineScope(Dispatchers.IO).launch { StartHopperJob(i,this@OnboardingSummaryFragment).run() }
    }

    /**
     * The result of updateConfig is handled by ShowErrorDialogCallback, which dismisses the loader
     * in every case and shows a dialog only on error.
     */
    fun updateConfigCoroutine(
        botId: String,
        map: Map<String, Any>,
        fragment: OnboardingSummaryFragment
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(botId, map, ShowErrorDialogCallback(fragment))
        }
    }
}

/**
 * Despite the name, no delay is applied. The helper only posts the re-enable to the main thread so
 * that it can be called from any thread.
 */
fun enableBotButtonDelayedCoroutine(fragment: OnboardingSummaryFragment) {
    CoroutineScope(Dispatchers.Main).launch {
        fragment.createBotButton.isEnabled = true
    }
}

/**
 * Has the same body as the helper above: it posts the button re-enable to the main thread.
 */
fun enableBotButtonNestedCoroutine(fragment: OnboardingSummaryFragment) {
    CoroutineScope(Dispatchers.Main).launch { // this: CoroutineScope
        fragment.createBotButton.isEnabled = true
    }
}

/**
 * Handles the result of getHopper after a copy bot has been created. It logs an error, or stores
 * the hopper in HopperSession on success. In both cases it then starts TabBarMainActivity from the
 * fragment, which therefore needs a context.
 */
class OnHopperSelectedCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
    Function2<Hopper?, HopperAPIError?, Unit> {
    override fun invoke(hopper: Hopper?, error: HopperAPIError?) {
        if (error != null) {
            LoaderManager.getInstance().dismissLoader()

            System.out.print(error)
            val errMsg = "GetAndSelect Error : ${error.errMessage}"
            FirebaseCrashlytics.getInstance().log(errMsg)

            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        } else {
            HopperSession.getInstance().setHopper(hopper)

            LoaderManager.getInstance().dismissLoader()

            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        }

        // The main screen is opened whether or not the hopper could be loaded
        fragment.startActivity(
            Intent(
                fragment.context ?: fragment.requireContext(),
                TabBarMainActivity::class.java
            )
        )
    }

}

/**
 * Handles the result of creating a signal bot. On error, the button is re-enabled. On success, it
 * logs the event, renames the bot through createBot if the session already has a hopper, and
 * always calls submitSelection with retryCount.
 */
class TrackHopperCreatedCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
    Function2<String?, HopperAPIError?, Unit> {
    override fun invoke(signalProviderId: String?, errorMessage: HopperAPIError?) {
        if (errorMessage != null) {
            System.out.print(errorMessage)
            val errMsg = "CreateOnboardingHopper Error : ${errorMessage.errMessage}"
            FirebaseCrashlytics.getInstance().log(errMsg)
            CoroutineScope(Dispatchers.Main).launch {
                fragment.createBotButton.isEnabled = true
            }
        } else {
            // user completed onboarding
            val exchangeName = TradingBotConfig.getInstance().exchange?.name ?: ""
            AnalyticsTracker.getInstance().logEvent(
                "hopper_created_success",
                mapOf(
                    "exchange" to exchangeName,
                    "botType" to "signal",
                    "buying" to TradingBotConfig.getInstance().showBanner,
                    "selling" to TradingBotConfig.getInstance().showHelp,
                    "autosync" to TradingBotConfig.getInstance().autoSync,
                    "location" to fragment.entryLocation
                )
            )

            //create bot
            if ((HopperSession.getInstance().hoppers?.size ?: 0) > 0) {
                // createBot returns after launching its coroutine, so the rename and the selection
                // started on the next line run concurrently, each showing the loader.
                fragment.createBot(TradingBotConfig.getInstance().retryCount.toString())
            }
            fragment.submitSelection(TradingBotConfig.getInstance().retryCount)
        }
    }

}

/**
 * Used by submitCopyBot. On error, only the loader is dismissed and the button stays disabled. On
 * success, the loader is shown again and the hopper at selectedCount is fetched, with
 * OnHopperSelectedCallback handling the reply.
 */
class OnHopperCreatedCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
    Function2<String?, HopperAPIError?, Unit> {
    override fun invoke(name: String?, error: HopperAPIError?) {
        if (error != null) {
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
            System.out.print(error)
            val errMsg = "CreateOnboardingHopper Error : ${error.errMessage}"
            FirebaseCrashlytics.getInstance().log(errMsg)
        } else {
            LoaderManager.getInstance().showLoader(fragment.context ?: fragment.requireContext())
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixHopper.getHopper(fragment.selectedCount, OnHopperSelectedCallback(fragment))
            }
        }
    }

}

/**
 * Dismisses the loader first, so it closes whether updateConfig succeeded or failed. On error, it
 * logs the message and shows an error dialog with that text; a null message becomes an empty
 * string.
 */
class ShowErrorDialogCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
    Function2<HopperConfig?, HopperAPIError?, Unit> {
    /**
     * A shared singleton that ignores the dialog result, so closing the dialog triggers nothing
     * further.
     */
    object NoOpCallback : Function1<DialogResult, Unit> {
        override fun invoke(result: DialogResult) {}
    }

    override fun invoke(config: HopperConfig?, error: HopperAPIError?) {
        LoaderManager.getInstance().dismissLoader()
        if (error != null) {
            System.out.print(error)
            val errMsg = error.errMessage
            FirebaseCrashlytics.getInstance().log(errMsg ?: "")
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                fragment.context ?: fragment.requireContext(),
                errMsg ?: "",
                (fragment.context ?: fragment.requireContext()).getString(R.string.close),
                (fragment.context ?: fragment.requireContext()).getString(R.string.close),
                NoOpCallback
            )
        }
    }

}

/**
 * Used by selectHopper. After logging an error or storing the hopper, it always calls
 * openTabBarMain. The cast throws if the fragment is detached or its host is not an
 * OnboardingMainScreen.
 */
class HopperSelectionCallback(private val summary: OnboardingSummaryFragment) : (Hopper?, HopperAPIError?) -> Unit
{
    override fun invoke(hopper: Hopper?, error: HopperAPIError?) {
        if (error != null) {
            LoaderManager.getInstance().dismissLoader()
            System.out.print(error)
            FirebaseCrashlytics.getInstance()
                .log("GetAndSelect Error : " + error.errMessage)
        } else {
            HopperSession.getInstance().setHopper(hopper)
            LoaderManager.getInstance().dismissLoader()
        }
        (summary.context as OnboardingMainScreen).openTabBarMain()
    }
}
