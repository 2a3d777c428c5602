/*
 * Runs a manual buy/sell order form for the hopper held in HopperSession. onStart binds the views,
 * reads hopper fields, starts market and wallet polling and registers three local broadcast
 * receivers; onStop and onDetach unregister them. Ticker events, wallet events and text watchers
 * on the price, target amount and quote amount fields all write into the shared OrderDraft in
 * tradeState, which the labels and the order button are redrawn from. Percent buttons derive an
 * amount from the asset balances in HopperSession. An order passes through confirmAndPlaceOrder's
 * confirmation and balance check, then placeOrder sends the field values to
 * PelmelixHopper.createOrder on an IO coroutine, and OrderResultCallback reports the outcome. The
 * loadPairsSuspend extension chains the exchange lookups and the asset fetch through a
 * CallbackGate to choose a coin and pair, then redraws the form.
 */
package app.order

import config.HopperConfigStore
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.TickerStore
import app.selecthopper.SelectHopperDialogFragment
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.config_main.ConfigMainActivity as HopperConfigScreen
import com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook.TradeTabChartAndOrderbookScreen
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import app.format.NumberFormatter
import app.progress.TradeDataLoader
import app.crypto2.FragmentHelper
import app.auth.LoaderManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.market.MarketPoller
import app.market.TickerClient
import app.trademodels.OrderDraft
import unnamed.PelmelixHopper
import currencyselect.CurrencySelectDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.progress.CallbackGate
import unnamed.PelmelixExchange

class TradeTabFragment : Fragment() {
    /**
     * Set by loadHopperData from the hopper's start balance, or 0.0 when no hopper is loaded.
     */
    var startBalance = 0.0
    /**
     * Either "buy" or "sell". It chooses which balance the percent buttons, the totals and the
     * sell-side button check read. The tab methods set it, and bindViews and resetToLimitBuy put
     * it back to "buy".
     */
    var orderSide = "buy"
    /**
     * The hopper's base currency, or "btc" when no hopper is loaded. It is the assets key for the
     * buy-side balance and the currency word in several labels.
     */
    var baseCurrency = ""

    /**
     * updateOrderButtonState enables it and tints it teal or light gray.
     */
    lateinit var orderButton: CardView
    /**
     * Set by loadHopperData from the hopper's totalCurrency, or 0.0 when no hopper is loaded.
     */
    var totalCurrency = 0.0

    /**
     * The exchange key from the hopper, with a fixed fallback. loadPairsSuspend passes it to both
     * exchange lookups and uses it to index the portal pair table.
     */
    var exchange = ""
    /**
     * The live order draft. refreshMarketPrice swaps in a new OrderDraft, so a reference taken
     * before that call keeps pointing at the old draft; loadTradeData relies on this to keep the
     * user's input.
     */
    var tradeState = OrderDraft()
    /**
     * A banner shown only for copy trading and index fund hoppers; updateCopyHopperBanner toggles
     * it.
     */
    lateinit var copyHopperBackgroundView: ConstraintLayout
    lateinit var copyHopperTitleText: TextView
    lateinit var hopperTypeText: TextView

    lateinit var rootView: View

    /**
     * The trading pair used for ticker price lookups, for the poller and as an extra for the chart
     * and order book screen. loadPairsSuspend sets it, possibly through the portal pair mapping.
     */
    var pair = ""

    /**
     * The chosen target coin. When it is empty, loadPairsSuspend picks a default. On the sell
     * side, updateTotalLabels shows the balance only while it is non-empty.
     */
    var coin = ""

    /**
     * Each percent button fills the amount with that share of the available balance.
     */
    lateinit var twentyFivePercentButton: CardView
    lateinit var fiftyPercentButton: CardView
    lateinit var seventyFivePercentButton: CardView
    lateinit var hundredPercentButton: CardView

    /**
     * Switch the draft between limit and market. Only limit leaves the price field editable.
     */
    lateinit var limitButton: CardView
    lateinit var marketButton: CardView

    lateinit var openHoppersButton: ConstraintLayout
    lateinit var hopperImg: ImageView
    lateinit var configButton: ConstraintLayout
    lateinit var hopperDefaultButton: ConstraintLayout
    lateinit var hopperDefaultImage: ImageView
    lateinit var buyOrSellButtonText: TextView

    lateinit var buyText: TextView
    lateinit var sellText: TextView
    lateinit var limitText: TextView
    lateinit var marketText: TextView

    lateinit var buyButton: ConstraintLayout
    lateinit var sellButton: ConstraintLayout
    lateinit var orderBookButton: ConstraintLayout
    lateinit var chartButton: ConstraintLayout

    lateinit var quoteCurrencyAmountTitle: TextView
    lateinit var quoteCurrencyPriceTitle: TextView
    lateinit var targetCurrencyAmountTitle: TextView
    lateinit var totalQuoteCurrencyTitleText: TextView

    /**
     * The price field. It is disabled for market orders, where the ticker price in the draft is
     * used instead.
     */
    lateinit var quoteCurrencyPrice: EditText
    lateinit var quoteCurrencyAmount: EditText
    /**
     * The target currency amount field. It mirrors tradeState.amount and is recomputed when the
     * quote amount changes.
     */
    lateinit var targetCurrencyAmount: EditText

    lateinit var quoteCurrencyPriceValueText: TextView
    lateinit var targetCurrencyText: TextView
    lateinit var quoteCurrencyText: TextView

    lateinit var targetCurrencyButton: MaterialCardView

    lateinit var totalQuoteCurrencyValueText: TextView

    lateinit var hopperName: TextView

    /**
     * Registered by registerHopperUpdates on the ticker changed event, the same event
     * tickerReceiver listens to. Each ticker tick therefore also redraws the hopper header.
     */
    var hopperUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }

            // Broadcasts can still arrive after the fragment leaves its activity. Stopping here
            // keeps refreshHopperData from touching a detached fragment.
            if (!isAdded || activity == null) {
                return
            }

            if (context == null) {
                return
            }

            // refreshHopperData is a suspend function, so it is started from a main-thread
            // coroutine because it writes to views.
            CoroutineScope(Dispatchers.Main).launch {
                refreshHopperData()
            }
        }
    }

    var tickerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }

            // Each ticker event refreshes the market price and keeps the order draft.
            CoroutineScope(Dispatchers.Main).launch {
                loadTradeData()
            }
        }
    }

    /**
     * Listens for the wallet changed event. New balances change the totals and, on the sell side,
     * whether the order button may be enabled.
     */
    var orderReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }

            CoroutineScope(Dispatchers.Main).launch {
                updateTotalLabels()
                updateOrderButtonState()
            }
        }
    }

    /**
     * Restarts MarketPoller only when the current pair differs from the one it already polls, so
     * repeated calls with the same pair do not restart polling.
     */
    fun subscribeExchange(exchange: String) {
        if (exchange != "binanceus") {
            exchange == "gdax"
        }

        if (pair != MarketPoller.getInstance().pair) {
            MarketPoller.getInstance().start(exchange, pair)
        }
    }

    fun registerTickerReceiver() {
        // Starts polling with the hopper's exchange, or the fallback key when no hopper is loaded,
        // for whatever pair is current, before listening for the ticker event it broadcasts.
        MarketPoller.getInstance().start(HopperSession.getInstance().getHopper()?.exchange ?: "binance", pair)
        val instance = LocalBroadcastManager.getInstance(BaseApplication.getInstance())
        instance.registerReceiver(
            tickerReceiver,
            IntentFilter(AppConfig.getTickerChangedEvent())
        )
    }

    /**
     * Maps the hopper's exchange key to the name TickerClient expects, then listens for ticker
     * events with hopperUpdateReceiver. Of the two keys that are rewritten, each gets a different
     * replacement; any other key passes through unchanged.
     */
    fun registerHopperUpdates() {
        if (!isAdded || context == null) {
            return
        }

        var hopperExchange = HopperSession.getInstance().getHopper()?.exchange ?: "binance"
        if (hopperExchange != "binanceus") {
            if (hopperExchange == "gdax") {
                hopperExchange = "coinbasepro"
            }
        } else {
            hopperExchange = "binance_us"
        }

        TickerClient.getInstance().selectExchange(hopperExchange)

        // requireContext throws IllegalStateException when no context is attached. The catch logs
        // this instead of crashing a late call.
        try {
            val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
            localBroadcastManager.registerReceiver(hopperUpdateReceiver, IntentFilter(AppConfig.getTickerChangedEvent()))
        } catch (e: IllegalStateException) {
            Log.e("TradeTabFragment", "Failed to register receiver", e)
        }
    }

    fun registerOrderReceiver() {
        // Wallet updates are started first so that the wallet changed events this receiver waits
        // for begin to arrive.
        HopperSession.getInstance().startWalletUpdates()

        val instance = LocalBroadcastManager.getInstance(BaseApplication.getInstance())
        instance.registerReceiver(orderReceiver, IntentFilter(AppConfig.getWalletChangedEvent()))
    }

    /**
     * LocalBroadcastManager ignores a receiver that is not registered, so this and the other
     * unregister methods can run from both onStop and onDetach.
     */
    private fun unregisterTradeReceiver() {
        val instance = LocalBroadcastManager.getInstance(BaseApplication.getInstance())
        instance.unregisterReceiver(hopperUpdateReceiver)
    }

    fun unregisterTickerReceiver() {
        val instance = LocalBroadcastManager.getInstance(BaseApplication.getInstance())
        instance.unregisterReceiver(tickerReceiver)
    }

    /**
     * Besides removing the receiver, this stops wallet polling and clears the session's started
     * flag, so the next registerOrderReceiver starts it again.
     */
    fun unregisterOrderReceiver() {
        val instance = LocalBroadcastManager.getInstance(BaseApplication.getInstance())
        instance.unregisterReceiver(orderReceiver)

        HopperSession.getInstance().isWalletPollingStarted = false
        HopperSession.getInstance().stopWalletUpdates()
    }

    /**
     * Copy trading and index fund hoppers get the banner, each with its own title. Any other bot
     * type, or no hopper at all (a null botType), hides it.
     */
    private fun updateCopyHopperBanner() {
        if (HopperSession.getInstance().getHopper()?.botType == HopperBotType.COPY_TRADING_HOPPER || HopperSession.getInstance().getHopper()?.botType == HopperBotType.INDEX_FUND_HOPPER) {
            copyHopperBackgroundView.visibility = View.VISIBLE

            if (HopperSession.getInstance().getHopper()?.botType == HopperBotType.INDEX_FUND_HOPPER) {
                copyHopperTitleText.text = (context ?: requireContext()).getString(R.string.portfolio_bot_trade_tab_text)
            } else {
                copyHopperTitleText.text = (context ?: requireContext()).getString(R.string.copy_hopper_trade_tab_title_text)
            }
        } else {
            copyHopperBackgroundView.visibility = View.GONE
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    /**
     * The inflated view is kept in rootView because bindViews, run later from onStart, looks up
     * every widget through it.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tab_bar_trade_tab_fragment, group, false)
        return rootView
    }

    /**
     * Unregisters a second time in case detach happens without a preceding onStop. Repeated
     * unregistering has no effect.
     */
    override fun onDetach() {
        super.onDetach()

        unregisterTradeReceiver()
        unregisterTickerReceiver()
        unregisterOrderReceiver()
    }

    // onStart registers the receivers again, so a stopped tab releases them.
    override fun onStop() {
        super.onStop()

        unregisterTradeReceiver()
        unregisterTickerReceiver()
        unregisterOrderReceiver()
    }

    override fun onStart() {
        super.onStart()

        // Leaves views and receivers untouched when the fragment is not attached.
        if (!isAdded) {
            return
        }

        // Must run first: every later step reads or writes the lateinit views, which throw until
        // they are assigned. It also resets the draft to a limit buy on each start.
        bindViews()
        // Starts the asynchronous trade data load on an IO coroutine. The calls below do not wait
        // for it.
        fetchMarketData()
        // Copies baseCurrency, exchange and balances from the current hopper for the label code
        // below.
        loadHopperData()

        refreshIfHopperLoaded()

        // The three receivers are registered on each start and removed on each stop, so they are
        // active only while the tab is visible.
        registerTickerReceiver()
        registerHopperUpdates()
        registerOrderReceiver()

        // Click handlers and text watchers are attached here, on each start, after the views are
        // bound.
        bindClickListeners()
        updateTabLabels()
        updateOrderButtonState()
        setupListeners()
        updateCopyHopperBanner()
    }

    /**
     * The header (name, image, default icon) is drawn only when a hopper is loaded and the
     * fragment is attached.
     */
    fun refreshIfHopperLoaded() {
        if (isAdded) {
            if (HopperSession.getInstance().getHopper() != null) {
                refreshHopperInfo()
            }
        }
    }

    /**
     * A hopper whose setDefault is exactly "1" shows the active icon; any other value, or no
     * hopper, shows the inactive one. The work is posted to the main thread because callers
     * include dialog callbacks.
     */
    fun updateHopperDefaultIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            if (HopperSession.getInstance().getHopper()?.setDefault == "1") {
                hopperDefaultImage.setImageResource(R.drawable.ic_hopper_default_active_icon)
            } else {
                hopperDefaultImage.setImageResource(R.drawable.ic_hopper_default_inactive_icon)
            }
        }
    }

    /**
     * Looks up every widget in rootView, then resets the draft and orderSide to a limit buy and
     * redraws the tab labels. It must run before any method that touches these views.
     */
    fun bindViews() {
        openHoppersButton = rootView.findViewById(
            R.id.tradeScreenTopMenuButton
        )

        hopperImg = rootView.findViewById(
            R.id.tradeHopperImage
        )

        hopperName = rootView.findViewById(
            R.id.tradeHopperNameText
        )

        configButton = rootView.findViewById(
            R.id.tradeGoConfigButton
        )

        hopperDefaultButton = rootView.findViewById(
            R.id.tradeTopViewHopperDefaultButton
        )

        hopperDefaultImage = rootView.findViewById(
            R.id.tradeTopViewHopperDefaultIcon
        )

        hopperTypeText = rootView.findViewById(
            R.id.tradePositionCountText
        )

        quoteCurrencyText = rootView.findViewById(
            R.id.tradeQuoteCurrencyText
        )

        targetCurrencyText = rootView.findViewById(
            R.id.tradeTargetCurrency
        )

        targetCurrencyButton = rootView.findViewById(
            R.id.tradeTargetCurrencyCardView
        )

        chartButton = rootView.findViewById(
            R.id.tradeChartButton
        )

        orderBookButton = rootView.findViewById(
            R.id.tradeOrderBookButton
        )

        buyButton = rootView.findViewById(
            R.id.tradeBuyButton
        )

        buyText = rootView.findViewById(
            R.id.tradeBuyText
        )

        sellButton = rootView.findViewById(
            R.id.tradeSellButton
        )

        sellText = rootView.findViewById(
            R.id.tradeSellText
        )

        limitButton = rootView.findViewById(
            R.id.tradeLimitButton
        )

        limitText = rootView.findViewById(
            R.id.tradeLimitText
        )

        marketButton = rootView.findViewById(
            R.id.tradeMarketButton
        )

        marketText = rootView.findViewById(
            R.id.tradeMarketText
        )

        quoteCurrencyPrice = rootView.findViewById(
            R.id.tradeQuoteCurrencyConvertedPriceEditText
        )

        quoteCurrencyPriceTitle = rootView.findViewById(
            R.id.tradeQuoteCurrencyConvertedPriceTitleText
        )

        quoteCurrencyPriceValueText = rootView.findViewById(
            R.id.tradeQuoteCurrencyConvertedPriceValueText
        )

        targetCurrencyAmount = rootView.findViewById(
            R.id.tradeTargetCurrencyAmountEditText
        )

        targetCurrencyAmountTitle = rootView.findViewById(
            R.id.tradeTargetCurrencyAmount
        )

        quoteCurrencyAmount = rootView.findViewById(
            R.id.tradeQuoteCurrencyAmountEditText
        )

        quoteCurrencyAmountTitle = rootView.findViewById(
            R.id.tradeQuoteCurrencyAmount
        )

        // The quote amount field is always editable. Typing there derives the target amount
        // through its text watcher.
        quoteCurrencyAmount.isEnabled = true

        twentyFivePercentButton = rootView.findViewById(
            R.id.tradeTwentyFivePercentButton
        )

        fiftyPercentButton = rootView.findViewById(
            R.id.tradeFiftyPercentButton
        )

        seventyFivePercentButton = rootView.findViewById(
            R.id.tradeSeventyFivePercentButton
        )

        hundredPercentButton = rootView.findViewById(
            R.id.tradeHundredPercentButton
        )

        totalQuoteCurrencyTitleText = rootView.findViewById(
            R.id.tradeTotalQuoteCurrencyAvailable
        )

        totalQuoteCurrencyValueText = rootView.findViewById(
            R.id.tradeTotalQuoteCurrencyValueText
        )

        orderButton = rootView.findViewById(
            R.id.tradeBuyOrSellButton
        )

        buyOrSellButtonText = rootView.findViewById(
            R.id.tradeBuyOrSellButtonText
        )

        // The draft type and side are reset every time the views are bound, so returning to the
        // tab always starts as a limit buy.
        tradeState.orderType = "limit"
        tradeState.side = "buy"
        orderSide = "buy"

        copyHopperBackgroundView = rootView.findViewById(
            R.id.tradeTabWelvoRiaBackgroundView
        )

        copyHopperTitleText = rootView.findViewById(
            R.id.tradeTabWelvoRiaBackgroundViewTitle
        )

        // Runs after every view above is assigned, since updateTabLabels writes to several of
        // them.
        updateTabLabels()
    }

    fun bindClickListeners() {
        openHoppersButton.setOnClickListener { view -> onOpenHoppersClick(view) }
        configButton.setOnClickListener { view -> onConfigButtonClick(view) }
        hopperDefaultButton.setOnClickListener { view -> onHopperDefaultClick(view) }
        buyButton.setOnClickListener { view -> onBuyTabClick(view) }
        sellButton.setOnClickListener { view -> onSellTabClick(view) }
        limitButton.setOnClickListener { view -> onLimitTabClick(view) }
        marketButton.setOnClickListener { view -> onMarketTabClick(view) }
        // The watchers are added between the tab and percent listeners. They react only while
        // their own field has focus.
        addAmountTextWatchers()
        addPriceTextWatcher()
        twentyFivePercentButton.setOnClickListener { view -> onTwentyFivePercentClick(view) }
        fiftyPercentButton.setOnClickListener { view -> onFiftyPercentClick(view) }
        seventyFivePercentButton.setOnClickListener { view -> onSeventyFivePercentClick(view) }
        hundredPercentButton.setOnClickListener { view -> onHundredPercentClick(view) }
        orderButton.setOnClickListener { view -> onOrderClick(view) }
        targetCurrencyButton.setOnClickListener { view -> onTargetCurrencyClick(view) }
        chartButton.setOnClickListener { view -> onBuyOnChartClick(view) }
        orderBookButton.setOnClickListener { view -> onOrderBookClick(view) }
    }

    /**
     * The price and quote amount fields hide the keyboard only when they lose focus. The target
     * amount field hides it on any focus change, including when it gains focus.
     */
    fun setupListeners() {
        quoteCurrencyPrice.setOnFocusChangeListener { view, z ->
            if (!view.isFocused) {
                FragmentHelper.hideKeyboard(this)
            }
        }

        targetCurrencyAmount.setOnFocusChangeListener { view, z ->
            FragmentHelper.hideKeyboard(this)
        }

        quoteCurrencyAmount.setOnFocusChangeListener { view, z ->
            if (!view.isFocused) {
                FragmentHelper.hideKeyboard(this)
            }
        }
    }

    /**
     * Called by resetToLimitBuy after orderSide has been set to "buy".
     */
    fun selectBuyOrSellAmountTab() {
        if (orderSide == "buy") {
            selectBuyTab()
        } else {
            selectBuyTab()
        }
    }

    /**
     * Posted to the main thread so that callers off the main thread, such as the exchange
     * callbacks in loadPairsSuspend, can update the currency texts.
     */
    fun updateCurrencyTexts() {
        CoroutineScope(Dispatchers.Main).launch {
            quoteCurrencyText.text = baseCurrency
            targetCurrencyText.text = HopperConfigStore.getInstance().getTargetCurrency()
        }
    }

    /**
     * Highlights the buy tab and dims the sell tab, sets orderSide, and then calls the limit or
     * market buy setup that matches the draft's current order type.
     */
    fun selectBuyTab() {
        buyButton.setBackgroundResource(R.drawable.ic_trade_buy_selected_rectangle)
        buyText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.white
            )
        )
        sellButton.setBackgroundResource(R.color.background_color)
        sellText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.select_hopper_inactive_color
            )
        )
        orderSide = "buy"

        // Both setups call refreshMarketPrice, which replaces the draft. Any amount the draft held
        // is dropped, while the text fields keep what they show.
        if (tradeState.orderType == "limit") {
            selectLimitBuy()
        } else {
            selectMarketBuy()
        }

        // Totals and the button state depend on orderSide, so they are redrawn only after it
        // changes.
        updateTotalLabels()
        updateOrderButtonState()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * Mirrors selectBuyTab for the sell side. The same draft replacement applies through
     * selectLimitSell or selectMarketSell.
     */
    fun selectSellTab() {
        buyButton.setBackgroundResource(R.color.background_color)
        buyText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.select_hopper_inactive_color
            )
        )
        sellButton.setBackgroundResource(R.drawable.ic_trade_sell_selected_rectangle)
        sellText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.white
            )
        )
        orderSide = "sell"
        if (tradeState.orderType == "limit") {
            selectLimitSell()
        } else {
            selectMarketSell()
        }
        updateTotalLabels()
        updateOrderButtonState()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * Only the order type in the draft changes here; the draft object is kept. The price field is
     * re-enabled and turned white so a limit price can be typed.
     */
    fun selectLimitTab() {
        limitButton.setCardBackgroundColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.trade_limit_market_selected_background_color
            )
        )
        limitText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.white
            )
        )
        marketButton.setCardBackgroundColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.background_color
            )
        )
        marketText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.select_hopper_inactive_color
            )
        )
        quoteCurrencyPrice.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.white
            )
        )
        quoteCurrencyPrice.isEnabled = true
        tradeState.orderType = "limit"
        updatePriceTitle()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * The price field is greyed and disabled because a market order is sent with the ticker price.
     * The title switches to the approximate market price label.
     */
    fun selectMarketTab() {

        marketButton.setCardBackgroundColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.trade_limit_market_selected_background_color
            )
        )
        marketText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.white
            )
        )
        limitButton.setCardBackgroundColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.background_color
            )
        )
        limitText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.select_hopper_inactive_color
            )
        )
        quoteCurrencyPrice.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.select_hopper_inactive_color
            )
        )
        quoteCurrencyPrice.isEnabled = false
        tradeState.orderType = "market"
        updatePriceTitle()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * On the buy side the amount is a quarter of the base currency balance divided by the price.
     * For example, a balance of 1000 at price 50 gives 1000 × 0.25 / 50 = 5. On the sell side it
     * is a quarter of the target currency balance, with no price used.
     */
    fun applyTwentyFivePercent() {
        val priceText = quoteCurrencyPrice.text.toString()
        // An empty price field counts as 0.0, and a comma decimal separator is read as a dot.
        val price = if (priceText != "") priceText.replace(",", ".").toDouble() else 0.0

        // Balances are stored as strings in the assets map. A missing currency reads as "0.0",
        // giving a zero amount.
        val availableAmount = if (orderSide == "buy") {
            (HopperSession.getInstance().getAssets()[baseCurrency] as String? ?: "0.0").toDouble() * 0.25 / price
        } else {
            (HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as String? ?: "0.0").toDouble() * 0.25
        }

        // Without a price no amount is derived
        tradeState.amount = if (price != 0.0) availableAmount else 0.0
        // The labels are redrawn and then both amount fields are rewritten from the new draft
        // amount.
        scheduleOrderLabelUpdate()
        recalculateQuoteAmount()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * Same steps as the 25% button at half the balance. For example, a balance of 1000 at price 50
     * buys 10.
     */
    fun applyFiftyPercent() {
        val priceText = quoteCurrencyPrice.text.toString()
        val price = if (priceText != "") priceText.replace(",", ".").toDouble() else 0.0

        val availableAmount = if (orderSide == "buy") {
            (HopperSession.getInstance().getAssets()[baseCurrency] as String? ?: "0.0").toDouble() * 0.5 / price
        } else {
            (HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as String? ?: "0.0").toDouble() * 0.5
        }

        tradeState.amount = if (price != 0.0) availableAmount else 0.0
        scheduleOrderLabelUpdate()
        recalculateQuoteAmount()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * Same steps at three quarters of the balance. For example, a balance of 1000 at price 50 buys
     * 15.
     */
    fun applySeventyFivePercent() {
        val priceText = quoteCurrencyPrice.text.toString()
        val price = if (priceText != "") priceText.replace(",", ".").toDouble() else 0.0

        val availableAmount = if (orderSide == "buy") {
            (HopperSession.getInstance().getAssets()[baseCurrency] as String? ?: "0.0").toDouble() * 0.75 / price
        } else {
            (HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as String? ?: "0.0").toDouble() * 0.75
        }

        tradeState.amount = if (price != 0.0) availableAmount else 0.0
        scheduleOrderLabelUpdate()
        recalculateQuoteAmount()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * Uses the whole balance. For example, a balance of 1000 at price 50 buys 20; a sell uses the
     * full target currency balance. A zero or empty price still makes the amount 0.0.
     */
    fun applyHundredPercent() {
        val priceText = quoteCurrencyPrice.text.toString()
        val price = if (priceText != "") priceText.replace(",", ".").toDouble() else 0.0

        val availableAmount = if (orderSide == "buy") {
            (HopperSession.getInstance().getAssets()[baseCurrency] as String? ?: "0.0").toDouble() / price
        } else {
            (HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as String? ?: "0.0").toDouble()
        }

        tradeState.amount = if (price != 0.0) availableAmount else 0.0
        scheduleOrderLabelUpdate()
        recalculateQuoteAmount()
        FragmentHelper.hideKeyboard(this)
    }

    /**
     * updateOrderLabels writes to views, so it is posted to the main thread for callers running
     * elsewhere.
     */
    fun scheduleOrderLabelUpdate() {
        CoroutineScope(Dispatchers.Main).launch {
            updateOrderLabels()
        }
    }

    private fun onOpenHoppersClick(view: View) {
        showSelectHopperDialog()
    }

    /**
     * Index fund hoppers get an alert instead of the config screen.
     */
    private fun onConfigButtonClick(view: View) {
        if (HopperSession.getInstance().getHopper()?.botType == HopperBotType.INDEX_FUND_HOPPER) {
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS,
                requireContext(),
                "Config is not available for portfolio bot",
                "OK",
                null
            ) { }
        } else {
            openHopperConfig()
        }
    }

    private fun onHopperDefaultClick(view: View) {
        confirmSetDefaultHopper()
    }

    /**
     * The analytics event is logged before the config activity is started.
     */
    fun openHopperConfig() {
        AnalyticsTracker.getInstance().logEvent("edit_selected_positions_dashboard", null)
        val intent = Intent(context ?: requireContext(), HopperConfigScreen::class.java)
        intent.addFlags(131072)
        startActivity(intent)
    }

    /**
     * Opens the same screen as the order book button. The boolean extra set to true asks for the
     * chart view, and the current pair and target currency are passed along.
     */
    private fun onBuyOnChartClick(view: View) {
        if (!isAdded) {
            return
        }
        val intent = Intent(this@TradeTabFragment.context ?: requireContext(), TradeTabChartAndOrderbookScreen::class.java)
        val makeCustomAnimation = ActivityOptions.makeCustomAnimation(this@TradeTabFragment.context, R.anim.right_in_animation, R.anim.left_out_animation)
        intent.putExtra("pair", pair)
        intent.putExtra("targetCurr", HopperConfigStore.getInstance().getTargetCurrency())
        intent.putExtra("obdeViaToChart", true)
        intent.addFlags(131072)
        startActivity(intent, makeCustomAnimation.toBundle())
    }

    private fun onOrderBookClick(view: View) {
        if (!isAdded) {
            return
        }
        val intent = Intent(this@TradeTabFragment.context ?: requireContext(), TradeTabChartAndOrderbookScreen::class.java)
        val makeCustomAnimation = ActivityOptions.makeCustomAnimation(this@TradeTabFragment.context, R.anim.right_in_animation, R.anim.left_out_animation)
        intent.putExtra("pair", pair)
        intent.putExtra("targetCurr", HopperConfigStore.getInstance().getTargetCurrency())
        // False here opens the order book view of the same screen.
        intent.putExtra("obdeViaToChart", false)
        intent.addFlags(131072)
        startActivity(intent, makeCustomAnimation.toBundle())
    }

    /**
     * Opens the currency picker with this fragment as its first argument and the tag
     * "currencyDialog".
     */
    private fun onTargetCurrencyClick(view: View) {
        CurrencySelectDialog(
            this@TradeTabFragment,
            false,
            null
        ).show(requireFragmentManager(), "currencyDialog")
    }

    private fun onHundredPercentClick(view: View) {
        applyHundredPercent()
    }

    private fun onOrderClick(view: View) {
        confirmAndPlaceOrder()
    }

    /**
     * When a hopper is chosen, the session config is fetched and the tab is rebuilt around the new
     * hopper.
     */
    fun showSelectHopperDialog() {
        SelectHopperDialogFragment {
            HopperSession.getInstance().fetchConfig()
            resetSelectedHopper()
        }.show(requireFragmentManager(), "cyvaToDialog")
    }

    private fun onMarketTabClick(view: View) {
        selectMarketTab()
    }

    private fun onLimitTabClick(view: View) {
        selectLimitTab()
    }

    private fun onSellTabClick(view: View) {
        selectSellTab()
    }

    private fun onBuyTabClick(view: View) {
        selectBuyTab()
    }

    private fun onSeventyFivePercentClick(view: View) {
        applySeventyFivePercent()
    }

    private fun onFiftyPercentClick(view: View) {
        applyFiftyPercent()
    }

    private fun onTwentyFivePercentClick(view: View) {
        applyTwentyFivePercent()
    }

    /**
     * Copies the hopper's fields into the fragment with fallbacks. With no hopper, numbers become
     * 0.0, the base currency becomes "btc" and the exchange becomes the fallback key.
     */
    fun loadHopperData() {
        totalCurrency = HopperSession.getInstance().getHopper()?.totalCurrency?.toDouble() ?: 0.0

        baseCurrency = HopperSession.getInstance().getHopper()?.baseCurrency ?: "btc"

        startBalance = HopperSession.getInstance().getHopper()?.startBalance?.toDouble() ?: 0.0

        exchange = HopperSession.getInstance().getHopper()?.exchange ?: "binance"

        HopperSession.getInstance().getHopper()?.image
    }

    /**
     * Each of the four limit/market × buy/sell setups logs its own analytics event, replaces the
     * draft with one priced from the ticker for the current side, sets type and side, and redraws
     * the order labels.
     */
    fun selectMarketBuy() {
        AnalyticsTracker.getInstance().logEvent("market_buy_selected_manual_buy", null)
        refreshMarketPrice()
        tradeState.orderType = "market"
        orderSide = "buy"
        updateAmountFields()
    }

    /**
     * Here orderSide is set after refreshMarketPrice has already looked up the price for the
     * previous side. When this is called from selectSellTab, orderSide is already "sell" by then.
     */
    fun selectLimitSell() {
        AnalyticsTracker.getInstance().logEvent("limit_sell_selected_manual_buy", null)
        refreshMarketPrice()
        tradeState.orderType = "limit"
        orderSide = "sell"
        updateAmountFields()
    }

    fun selectMarketSell() {
        AnalyticsTracker.getInstance().logEvent("market_sell_selected_manual_buy", null)
        refreshMarketPrice()
        tradeState.orderType = "market"
        orderSide = "sell"
        updateAmountFields()
    }

    fun selectLimitBuy() {
        AnalyticsTracker.getInstance().logEvent("limit_buy_selected_manual_buy", null)
        refreshMarketPrice()
        tradeState.orderType = "limit"
        orderSide = "buy"
        updateAmountFields()
    }

    /**
     * Only schedules the order label redraw; the amount fields themselves are left as they are.
     */
    fun updateAmountFields() {
        scheduleOrderLabelUpdate()
    }

    /**
     * Writes the draft amount into the target field and amount × price into the quote field. For
     * example, amount 5 and price text "50,5" give 5 × 50.5 = 252.5.
     */
    fun recalculateQuoteAmount() {
        val priceText = quoteCurrencyPrice.text.toString()
        val amountText = targetCurrencyAmount.text.toString()
        var price = priceText
        var amount = amountText

        // The two branches differ only in whether commas in the local strings are turned into dots
        // before the price is parsed.
        if (!price.contains(",") && !amount.contains(",")) {
            try {
                var formatted = NumberFormatter.formatPlainDecimal(tradeState.amount)
                formatted = formatted.replace(",", ".")
                // The target field is written before the price is parsed. With an empty or
                // unreadable price, this write still happens, the quote field keeps its old text
                // and the exception is only logged.
                targetCurrencyAmount.setText(formatted)
                val newQuoteAmount = tradeState.amount * price.toDouble()
                quoteCurrencyAmount.setText(newQuoteAmount.toString())
            } catch (e: Exception) {
                Log.d("amounterr", "amounterr")
            }
        } else {
            price = price.replace(",", ".")
            amount = amount.replace(",", ".")
            try {
                var formatted = NumberFormatter.formatPlainDecimal(tradeState.amount)
                formatted = formatted.replace(",", ".")
                targetCurrencyAmount.setText(formatted)
                val newQuoteAmount = tradeState.amount * price.toDouble()
                quoteCurrencyAmount.setText(newQuoteAmount.toString())
            } catch (e: Exception) {
                Log.d("amounterr", "amounterr")
            }
        }
    }

    /**
     * Adds watchers to both amount fields. Each acts only while its own field has focus, so when
     * one watcher writes into the other field, that field's watcher does not fire back.
     */
    fun addAmountTextWatchers() {
        targetCurrencyAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
                // An empty field is skipped, so clearing the field leaves the draft amount as it
                // was.
                if (targetCurrencyAmount.hasFocus() && charSequence.toString() != "") {
                    try {
                        // Percent signs and minus signs are stripped, a comma becomes a dot, and a
                        // leading dot gets a zero. For example, "-,5" becomes ".5" and then "0.5".
                        var raw = charSequence.toString()
                        raw = raw.replace("%", "")
                        raw = raw.replace(",", ".")
                        raw = raw.replace("-", "")
                        if (raw.first() == '.' || raw.first() == ',') {
                            raw = "0$raw"
                        }
                        val value = raw.toDouble()

                        // The amount is stored before the price is parsed. If the price field is
                        // empty or unreadable, the catch below resets the amount to 0.0 even
                        // though it parsed.
                        tradeState.amount = value
                        // This watcher multiplies by the price field's text, whereas the quote
                        // watcher below divides by the draft's price.
                        val priceValue = quoteCurrencyPrice.text.toString().toDouble()
                        val quoteAmount = tradeState.amount * priceValue
                        var formatted = NumberFormatter.formatPlainDecimal(quoteAmount)
                        formatted = formatted.replace(",", ".")
                        quoteCurrencyAmount.setText(formatted)
                        scheduleOrderLabelUpdate()
                        updateOrderButtonState()
                    } catch (e: Exception) {
                        // Any parse failure, such as "1.2.3", zeroes the draft amount. The fields
                        // are not rewritten.
                        tradeState.amount = 0.0
                        scheduleOrderLabelUpdate()
                    }
                }
            }
        })

        // Converts a typed quote amount into a target amount using the draft price. For example, a
        // quote of 100 at price 20 gives a target amount of 5.
        quoteCurrencyAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
                if (quoteCurrencyAmount.hasFocus() && charSequence.toString() != "") {
                    try {
                        var raw = charSequence.toString()
                        raw = raw.replace("%", "")
                        raw = raw.replace(",", ".")
                        raw = raw.replace("-", "")
                        if (raw.first() == '.' || raw.first() == ',') {
                            raw = "0$raw"
                        }
                        val value = raw.toDouble()

                        val targetAmount = value / tradeState.price
                        var formatted = NumberFormatter.formatPlainDecimal(targetAmount)
                        formatted = formatted.replace(",", ".")
                        // Writing the target field does not loop back, because the target watcher
                        // requires that field to have focus.
                        targetCurrencyAmount.setText(formatted)
                        tradeState.amount = targetAmount
                        scheduleOrderLabelUpdate()
                        updateOrderButtonState()
                    } catch (e: Exception) {
                        tradeState.amount = 0.0
                        scheduleOrderLabelUpdate()
                    }
                }
            }
        })
    }

    /**
     * A typed price only updates the draft price. The amount fields are not recomputed until
     * another input changes.
     */
    fun addPriceTextWatcher() {
        quoteCurrencyPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
                if (quoteCurrencyPrice.hasFocus() && charSequence.toString() != "") {
                    try {
                        var raw = charSequence.toString()
                        raw = raw.replace("%", "")
                        raw = raw.replace(",", ".")
                        raw = raw.replace("-", "")
                        if (raw.first() == '.' || raw.first() == ',') {
                            raw = "0$raw"
                        }
                        val value = raw.toDouble()

                        // Sanitised the same way as the amounts. For example, ",25" becomes 0.25,
                        // and an unreadable entry sets the draft price to 0.0.
                        tradeState.price = value
                        scheduleOrderLabelUpdate()
                        updateOrderButtonState()
                    } catch (e: Exception) {
                        tradeState.price = 0.0
                        scheduleOrderLabelUpdate()
                    }
                }
            }
        })
    }

    /**
     * The button text follows orderSide. The quote amount title is the base currency followed by
     * the localised word for amount.
     */
    fun updateOrderLabels() {
        val side = orderSide == "buy"

        if (side) {
            buyOrSellButtonText.text = context?.getString(R.string.place_buy_order)
        } else {
            buyOrSellButtonText.text = context?.getString(R.string.place_sell_order)
        }

        val amountLabel: String = "$baseCurrency " + (context ?: requireContext()).getString(R.string.amount)
        quoteCurrencyAmountTitle.text = amountLabel
    }

    /**
     * Shows the draft price in the price value text and redraws the price title and the target
     * amount title. It does nothing while detached.
     */
    fun updateBalanceLabels() {
        if (!isAdded || context == null) {
            return
        }

        val config = HopperConfigStore.getInstance()
        config.getTargetCurrency()

        quoteCurrencyPriceValueText.text = NumberFormatter.formatPlainDecimal(tradeState.price)
        updatePriceTitle()

        targetCurrencyAmountTitle.text = config.getTargetCurrency() + " " + requireContext().getString(R.string.amount)
    }

    /**
     * A market order gets the localised "market" and "price" words followed by an
     * approximately-equal sign in parentheses. A limit order gets the target currency and the
     * price word.
     */
    fun updatePriceTitle() {
        if (!isAdded || context == null) {
            return
        }

        HopperSession.getInstance().getHopper()?.baseCurrency
        if (tradeState.orderType == "market") {
            quoteCurrencyPriceTitle.text = requireContext().getString(R.string.market) + " " +  requireContext().getString(R.string.price) + "(" + "\u2248" + ")"
            return
        }

        quoteCurrencyPriceTitle.text = HopperConfigStore.getInstance().getTargetCurrency() + " " + requireContext().getString(R.string.price)
    }

    /**
     * Fills the "#" placeholder in the total title with the side's currency and shows that
     * currency's balance.
     */
    fun updateTotalLabels() {
        if (!isAdded) {
            return
        }

        // The local context shadows the fragment's getter, so the code below never works on a null
        // context.
        val context = getContext() ?: return

        if (orderSide == "buy") {
            val str = context.getString(R.string.total_x_in_exchange)
            totalQuoteCurrencyTitleText.text = str.replace("#", baseCurrency)

            // The value text is updated only when the base currency is known and assets have
            // loaded. Otherwise it keeps its earlier text.
            if (baseCurrency.isNotEmpty() && HopperSession.getInstance().getAssets().isNotEmpty()) {
                // The safe cast turns a non-string entry, like a missing one, into "0.0".
                val balance = (HopperSession.getInstance().getAssets()[baseCurrency] as? String ?: "0.0").toDouble()
                totalQuoteCurrencyValueText.text = NumberFormatter.formatPlainDecimal(balance) + " " + baseCurrency
            }
        } else {
            val resources = context.getString(R.string.total_x_in_exchange)
            totalQuoteCurrencyTitleText.text = resources.replace("#", HopperConfigStore.getInstance().getTargetCurrency())

            // On the sell side, the gate is the chosen coin rather than the target currency the
            // balance is read from.
            if (coin.isNotEmpty() && HopperSession.getInstance().getAssets().isNotEmpty()) {
                val balance = (HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as? String ?: "0.0").toDouble()
                totalQuoteCurrencyValueText.text = NumberFormatter.formatPlainDecimal(balance) + " " + HopperConfigStore.getInstance().getTargetCurrency()
            }
        }
    }

    /**
     * Redraws the buy and sell captions, the estimated quote title and the bot type caption. It
     * also resets the quote amount field to "0".
     */
    fun updateTabLabels() {
        if (!isAdded) {
            return
        }

        // Locale.ROOT keeps the upper-casing of "buy" and "sell" independent of the device
        // language's case rules.
        val locale = Locale.ROOT

        buyText.text = (context ?: requireContext()).getString(R.string.buy).uppercase(locale)
        sellText.text = (context ?: requireContext()).getString(R.string.sell).uppercase(locale)

        val totalLabel = "${context?.getString(R.string.estimated)} $baseCurrency"

        quoteCurrencyAmountTitle.text = totalLabel
        // The quote field's watcher ignores this write unless the field has focus.
        quoteCurrencyAmount.setText("0")

        // The index fund and copy trading hoppers get their own captions. Every other type,
        // including no hopper, shows the trading bot caption.
        if (HopperSession.getInstance().getHopper()?.botType == HopperBotType.INDEX_FUND_HOPPER) {
            hopperTypeText.text = (context ?: requireActivity()).getString(R.string.portfolio_bot)
        } else if (HopperSession.getInstance().getHopper()?.botType == HopperBotType.COPY_TRADING_HOPPER) {
            hopperTypeText.text = (context ?: requireActivity()).getString(R.string.copy_bot)
        } else {
            hopperTypeText.text = (context ?: requireActivity()).getString(R.string.trading_bot)
        }

        updateTotalLabels()
    }

    /**
     * Stores the new coin as the target currency, shows it, reloads the trade data and returns the
     * form to a limit buy.
     */
    fun changeCoin(coin: String) {
        this.coin = coin
        HopperConfigStore.getInstance().setTargetCurrency(this.coin)
        quoteCurrencyText.text = baseCurrency
        targetCurrencyText.text = HopperConfigStore.getInstance().getTargetCurrency()
        fetchMarketData()
        resetToLimitBuy()
    }

    /**
     * The loader is shown on the calling thread before TradeDataLoader runs on an IO coroutine
     * with this fragment.
     */
    fun fetchMarketData() {
        LoaderManager.getInstance().showLoader(activity ?: requireActivity())
        val tradeDataLoader = TradeDataLoader()
        CoroutineScope(Dispatchers.IO).launch {
            tradeDataLoader.load(this@TradeTabFragment)
        }
    }

    /**
     * Sends the values shown in the fields, not the draft's amount and price, together with the
     * draft's side, stop loss, volume and trailing settings.
     */
    fun placeOrder() {
        AnalyticsTracker.getInstance().logEvent("order_placed_manual_buy", null)
        LoaderManager.getInstance().showLoader(activity)

        // The mode flag passed to createOrder is 1 for a market order and 0 for a limit order.
        val orderModeFlag = if (tradeState.orderType == "market") 1 else 0
        Dispatchers.IO.let {
            CoroutineScope(it).launch {
                var price = quoteCurrencyPrice.text.toString()
                var amount = targetCurrencyAmount.text.toString()
                if (price.contains(",")) {
                    price = price.replace(",", ".")
                }
                if (amount.contains(",")) {
                    amount = amount.replace(",", ".")
                }
                // With no hopper loaded the order is sent with an empty hopper id.
                val hopperId = HopperSession.getInstance().getHopper()?.id ?: ""
                // The first argument names the hopper. Both orderSide and the draft's own side are
                // passed.
                PelmelixHopper.createOrder(
                    hopperId, orderSide, orderModeFlag,
                    HopperConfigStore.getInstance().getTargetCurrency(),
                    price.toDouble(),
                    amount.toDouble(),
                    "", tradeState.side, 0.0, tradeState.stopLoss,
                    tradeState.volume,
                    tradeState.trailing, tradeState.trailingPercent
                ) { result, error ->
                    OrderResultCallback(this@TradeTabFragment)(result?.toString(), error)
                    // The loader is hidden here as well as in OrderResultCallback, on the main
                    // thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().hideLoader()
                    }
                }

            }
        }
    }

    /**
     * After the draft is replaced, its price is filled from TickerStore for the current side and
     * pair. Amount and the other draft fields are back to the OrderDraft defaults.
     */
    fun refreshMarketPrice() {
        // Every refresh starts from a fresh order draft
        tradeState = OrderDraft()
        // The price is looked up only when the fresh draft's price is 0.0.
        if (tradeState.price == 0.0) {
            val tickerStore = TickerStore.getInstance()
            // When no tickers are loaded at all, the price is left at the new draft's value.
            if (tickerStore.getTickers() != null) {
                if (tickerStore.getTickers()?.get(pair) != null) {
                    tradeState.price = tickerStore.getPrice(orderSide, pair)
                } else {
                    // A ticker map without this pair sets the price to 0.0, which makes the
                    // percent buttons yield zero amounts.
                    tradeState.price = 0.0
                }
            }
        }
    }

    /**
     * Redraws the hopper header: name, image and default icon.
     */
    fun refreshHopperInfo() {
        updateHopperName()
        loadHopperImage()
        updateHopperDefaultIcon()
    }

    /**
     * Undoes HTML-escaped ampersands and cuts the name to 25 characters. For example, a
     * 30-character name shows its first 25 characters.
     */
    fun updateHopperName() {
        val name = HopperSession.getInstance().getHopper()?.name ?: ""
        // The order matters. "&amp;" is replaced whole before the bare "amp;", so "A &amp; B"
        // becomes "A & B" rather than "A && B".
        val cleanName = name.replace("&;amp", "&").replace("&amp;", "&").replace("amp;", "&")
        if (cleanName.length > 25) {
            hopperName.text = cleanName.take(25)
        } else {
            hopperName.text = cleanName
        }
    }

    fun loadHopperImage() {
        CoroutineScope(Dispatchers.Main).launch {
            val image = HopperSession.getInstance().getHopper()?.image ?: ""
            // An empty URL skips Picasso, whose load rejects an empty path, and shows the
            // placeholder drawable directly.
            if (image != "") {
                Picasso.get()
                    .load(HopperSession.getInstance().getHopper()?.image ?: "")
                    .placeholder(R.drawable.mock_hopper_image)
                    .into(hopperImg)
            } else {
                hopperImg.setImageResource(R.drawable.mock_hopper_image)
            }
        }
    }

    /**
     * The button is enabled only when both the price and the target amount are neither empty nor a
     * lone dot. The sell side then adds its balance check.
     */
    fun updateOrderButtonState() {
        val priceText = quoteCurrencyPrice.text.toString()
        val amountText = targetCurrencyAmount.text.toString()
        var price = priceText
        var amount = amountText

        // Commas are turned into dots only when both fields contain one. Otherwise the raw texts
        // are checked.
        if (price.contains(",") && amount.contains(",")) {
            price = price.replace(",", ".")
            amount = amount.replace(",", ".")
            try {
                if (price != "" && price != "." && amount != "" && amount != ".") {
                    orderButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.authentication_teal_color
                        )
                    )
                    orderButton.isEnabled = true
                } else {
                    orderButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.light_gray
                        )
                    )
                    orderButton.isEnabled = false
                }
            } catch (e: Exception) {
                Log.d("parsingerr", "parsingerr")
            }
        } else {
            if (price != "" && price != "." && amount != "" && amount != ".") {
                orderButton.setCardBackgroundColor(
                    ContextCompat.getColor(
                        BaseApplication.getInstance(),
                        R.color.authentication_teal_color
                    )
                )
                orderButton.isEnabled = true
            } else {
                orderButton.setCardBackgroundColor(
                    ContextCompat.getColor(
                        BaseApplication.getInstance(),
                        R.color.light_gray
                    )
                )
                orderButton.isEnabled = false
            }
        }

        // On the sell side the button also needs a non-zero target currency balance; empty fields
        // keep it off.
        if (orderSide == "sell") {
            try {
                val assetValue = HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as String?
                val numericBalance = assetValue?.toDouble() ?: 0.0
                // The sell check keeps a button already disabled above disabled. It enables the
                // button only when the target currency balance is non-zero. For example, a "0.0"
                // balance greys it even with valid fields.
                if (numericBalance == 0.0 || !orderButton.isEnabled) {
                    orderButton.isEnabled = false
                    orderButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.light_gray
                        )
                    )
                } else {

                    orderButton.isEnabled = true
                    orderButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.authentication_teal_color
                        )
                    )
                }
            } catch (e: Exception) {
                e.toString()
            }
        }
    }

    /**
     * Takes a fresh ticker price, then redraws the order and balance labels from it. The user's
     * draft (order type, side, amount and limit price) is kept; a market order takes the new price.
     */
    fun loadTradeData() {
        // The reference keeps the user's draft object. The new draft made by refreshMarketPrice
        // lends only its fresh price before it is thrown away.
        val draft = tradeState
        refreshMarketPrice()
        // For example, a market draft at price 100 with a ticker of 102 is updated to 102, while a
        // limit draft keeps 100.
        if (draft.orderType == "market") draft.price = tradeState.price
        tradeState = draft
        updateOrderLabels()
        updateBalanceLabels()
    }

    /**
     * Writes the draft's price and amount into the two fields, formatted with a dot as the decimal
     * separator.
     */
    fun fillPriceAndAmount() {
        val priceText = NumberFormatter.formatPlainDecimal(tradeState.price)
        val amountText = NumberFormatter.formatPlainDecimal(tradeState.amount)
        quoteCurrencyPrice.setText(priceText.replace(",", "."))
        targetCurrencyAmount.setText(amountText.replace(",", "."))
    }

    /**
     * Rebuilds the tab after a different hopper is chosen: hopper fields, header, receivers,
     * currency texts, trade data and banner.
     */
    fun resetSelectedHopper() {
        loadHopperData()
        coin = ""
        // The coin and target currency are cleared so that loadPairsSuspend picks a default coin
        // for the new hopper's exchange.
        HopperConfigStore.getInstance().setTargetCurrency("")
        refreshHopperInfo()
        // Each receiver is unregistered before it is registered again. This avoids a double
        // registration and lets TickerClient and MarketPoller switch to the new hopper's exchange.
        unregisterTradeReceiver()
        registerHopperUpdates()
        unregisterTickerReceiver()
        registerTickerReceiver()
        updateCurrencyTexts()
        fetchMarketData()
        updateCopyHopperBanner()
    }

    /**
     * Gives the form a fresh ticker-priced draft as a limit buy. It then redraws the tabs and
     * every label group.
     */
    fun resetToLimitBuy() {
        refreshMarketPrice()
        tradeState.orderType = "limit"
        tradeState.side = "buy"
        orderSide = "buy"
        // This runs selectBuyTab, which calls selectLimitBuy and so refreshes the draft from the
        // ticker a second time.
        selectBuyOrSellAmountTab()
        updateOrderLabels()
        updateBalanceLabels()
        scheduleOrderLabelUpdate()
        updateTotalLabels()
    }

    /**
     * Asks for confirmation only when the hopper is not already the default. With no hopper, the
     * flag reads as "0", so the dialog is still shown.
     */
    fun confirmSetDefaultHopper() {
        CoroutineScope(Dispatchers.IO).launch {
            // The elvis operator binds tighter than ==, so this compares the flag, or "0" when it
            // is null, with "0".
            if (HopperSession.getInstance().getHopper()?.setDefault ?: "0" == "0") {
                AlertDialogManager.getInstance().show(
                    DialogType.WARNING,
                    context ?: requireActivity(),
                    context?.getString(R.string.are_you_sure_default),
                    context?.getString(R.string.yes),
                    context?.getString(R.string.cancel)
                ) { result ->
                    OnActionTapped(this@TradeTabFragment)(result)
                    // OnActionTapped runs the request first. The icon is then redrawn from
                    // whatever HopperSession holds at that moment.
                    if (result == DialogResult.ACTION_TAPPED) {
                        updateHopperDefaultIcon()
                    }
                }
            }
        }
    }

    /**
     * Blocks ordering for a disabled hopper, then asks for confirmation with the amount and target
     * currency filled into the side's message.
     */
    fun confirmAndPlaceOrder() {
        val enabled = HopperSession.getInstance().getHopper()?.enabled ?: 0
        // A missing hopper counts as disabled (0) and gets the same error.
        if (enabled == 0) {
            CoroutineScope(Dispatchers.Main).launch {
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR,
                    activity ?: requireActivity(),
                    "Hopper is not enabled",
                    (context ?: requireContext()).getString(R.string.close),
                    (context ?: requireContext()).getString(R.string.close)
                ) { }
            }
            return
        }

        if (orderSide == "buy") {
            val template = getString(R.string.do_you_buy_cur)
            // The message template's "#" gets the formatted amount and its "$" gets the target
            // currency.
            val replaced = template.replace("#", NumberFormatter.formatPlainDecimal(targetCurrencyAmount.text.toString().replace(",", ".").toDouble()))

            AlertDialogManager.getInstance().show(
                DialogType.WARNING,
                activity,
                replaced.replace("$", " " + HopperConfigStore.getInstance().getTargetCurrency()),
                context?.getString(R.string.buy),
                context?.getString(R.string.cancel)
            ) { result ->
                if (result == DialogResult.ACTION_TAPPED) {
                    val amount = targetCurrencyAmount.text.toString().replace(",", ".")
                    val price = quoteCurrencyPrice.text.toString().replace(",", ".")

                    // A market buy is costed at the draft's ticker price, a limit buy at the typed
                    // price. For example, 2 units at 30 cost 60, which is refused against a
                    // balance of 50.
                    val orderCost = if (tradeState.orderType == "market") {
                        amount.toDouble() * tradeState.price
                    } else {
                        amount.toDouble() * price.toDouble()
                    }

                    // The cost is compared with the base currency balance, with a missing balance
                    // counting as 0.0.
                    val assetValue = HopperSession.getInstance().getAssets()[baseCurrency] as String?

                    if (orderCost > (assetValue ?: "0.0").toDouble()) {
                        val msgTemplate = "You don't have enough #"
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            activity,
                            msgTemplate.replace("#", baseCurrency),
                            (context ?: requireContext()).getString(R.string.close),
                            (context ?: requireContext()).getString(R.string.close)
                        ) { }
                    } else {
                        placeOrder()
                    }
                }
            }
        } else {
            // A confirmed sell goes on to placeOrder. Unlike a buy, no insufficient balance alert
            // is shown.
            val template = getString(R.string.do_you_sell_cur)
            val replaced = template.replace("#", NumberFormatter.formatPlainDecimal(targetCurrencyAmount.text.toString().replace(",", ".").toDouble()))

            AlertDialogManager.getInstance().show(
                DialogType.WARNING,
                activity,
                replaced.replace("$", " " + HopperConfigStore.getInstance().getTargetCurrency()),
                context?.getString(R.string.sell),
                context?.getString(R.string.cancel)
            ) { result ->
                if (result == DialogResult.ACTION_TAPPED) {
                    val amount = targetCurrencyAmount.text.toString().replace(",", ".")
                    val price = quoteCurrencyPrice.text.toString().replace(",", ".")

                    val orderValue = if (tradeState.orderType == "market") {
                        amount.toDouble() * tradeState.price
                    } else {
                        amount.toDouble() * price.toDouble()
                    }

                    val assetValue = HopperSession.getInstance().getAssets()[HopperConfigStore.getInstance().getTargetCurrency()] as String?

                    if (orderValue > (assetValue ?: "0.0").toDouble()) {
                        placeOrder()
                    } else {
                        placeOrder()
                    }
                }
            }
        }
    }

    /**
     * Called from the hopper update receiver. It checks again that the fragment is attached,
     * because the coroutine starts after the broadcast was received.
     */
    private suspend fun refreshHopperData() {
        if (!isAdded || activity == null || context == null) {
            return
        }

        // The header is redrawn only while a hopper is loaded.
        if (HopperSession.getInstance().getHopper() != null) {
            refreshIfHopperLoaded()
            updateHopperDefaultIcon()
        }
    }

    /**
     * A no-op handler passed as the dialog callback for the error alert in OrderResultCallback.
     */
    object IgnoreResultFirst : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
        }
    }

    object IgnoreResultSecond : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
        }
    }

    /**
     * The result handler for createOrder. Only apiError decides between the error and the success
     * alert; the string argument is not read.
     */
    class OrderResultCallback(
        private val tradeTab: TradeTabFragment
    ) : (String?, HopperAPIError?) -> Unit {

        /**
         * Everything runs on the main thread because createOrder's callback may come from another
         * thread and the alerts need the UI.
         */
        override fun invoke(errorMessage: String?, apiError: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                // An API error is logged to Crashlytics and printed, then shown with its message,
                // or an empty string when it has none.
                if (apiError != null) {
                    FirebaseCrashlytics.getInstance().log(apiError.errMessage ?: "")
                    print(apiError.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR, tradeTab.activity,
                        apiError.errMessage ?: "",
                        tradeTab.context?.getString(R.string.close) ?: tradeTab.requireContext()
                            .getString(R.string.close),
                        tradeTab.context?.getString(R.string.close) ?: tradeTab.requireContext()
                            .getString(R.string.close),
                        IgnoreResultFirst
                    )
                } else {
                    AlertDialogManager.getInstance().show(
                        DialogType.SUCCESS, tradeTab.context,
                        tradeTab.context?.getString(R.string.order_place_success)
                            ?: tradeTab.requireContext()
                                .getString(R.string.order_place_success),
                        tradeTab.context?.getString(R.string.ok) ?: tradeTab.requireContext()
                            .getString(R.string.ok),
                        tradeTab.context?.getString(R.string.ok) ?: tradeTab.requireContext()
                            .getString(R.string.ok),
                        IgnoreResultSecond
                    )
                    // After a successful order the trade data is reloaded, so the balances and
                    // labels reflect the new order.
                    tradeTab.fetchMarketData()
                }
            }
        }
    }

    /**
     * A no-op DialogResult handler.
     */
    object EmptyResultAction : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
            // Action ignored
        }
    }

    object EmptyResultAction2 : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
            // Action ignored
        }
    }

    class IntentTriggerReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

    /**
     * A refresh sequence for an outside caller: header, totals, a fresh ticker-priced draft, then
     * the balance label.
     */
    class BalanceRefreshCoroutine(
        private val tradeTab: TradeTabFragment
    ) {

        fun run() {
            tradeTab.refreshHopperInfo()

            // Sonra toplamları hesapla
            tradeTab.updateTotalLabels()

            // Runs before the balance label so that label shows the new ticker price. The draft's
            // amount is back to its default when it is logged below.
            tradeTab.refreshMarketPrice()

            // UI hazırsa balance label'ı güncelle
            if (tradeTab.isAdded) {
                tradeTab.updateBalanceLabels()
            }

            Log.d(
                "manuelbuybiewmodel amount : ",
                tradeTab.tradeState.amount.toString()
            )
        }
    }

    /**
     * Redraws only the hopper header.
     */
    class ReloadOrdersCoroutine(
        private val tradeTab: TradeTabFragment
    ) {

        fun run() {

            tradeTab.refreshHopperInfo()
        }
    }
}

/**
 * Finds the base currency's markets on the exchange, picks a coin when none is chosen, resolves
 * the trading pair, fetches the hopper's assets and finally redraws the form. Each callback-based
 * request is bracketed by gate.acquire before it and gate.release in its callback, and the closing
 * UI step is handed to gate.schedule.
 */
internal suspend fun TradeTabFragment.loadPairsSuspend(gate: CallbackGate) {
    // Taken before the base currency request and released at the end of its callback.
    gate.acquire()
    // The base currency is lowercased for this lookup. The pair lookup below passes it unchanged.
    PelmelixExchange.getBaseCurrencyFromExchange(exchange, baseCurrency.lowercase()) { currencies, error ->
       if (error != null) {
            // When the lookup fails, the user sees the no pair alert and the pair lookup is
            // skipped. The gate is still released below.
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                activity ?: requireActivity(),
                context?.getString(R.string.no_pair_found) ?: requireContext().getString(R.string.no_pair_found),
                context?.getString(R.string.close) ?: requireContext().getString(R.string.close), context?.getString(R.string.close) ?: requireContext().getString(R.string.close)
            ) {

            }
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
        } else {

            // With no chosen coin, "BTC" is preferred, then "ETH". Otherwise the key that sorts
            // last is used. For example, keys ADA and XRP give XRP, and no keys at all give "ETH".
            if (coin.isEmpty()) {
                if (currencies?.keys?.contains("BTC") == true) {
                    coin = "BTC"
                    HopperConfigStore.getInstance().setCoin(coin)
                } else if (currencies?.keys?.contains("ETH") == true) {
                    coin = "ETH"
                    HopperConfigStore.getInstance().setCoin(coin)
                }
                // Runs only when neither preferred key was found.
                if (coin != "BTC" && coin != "ETH") {
                    val firstCurrency = currencies?.keys?.sortedDescending()?.firstOrNull()
                    coin = firstCurrency ?: "ETH"
                    HopperConfigStore.getInstance().setCoin(coin)
                }

            }
            updateCurrencyTexts()
            // Acquired inside the outer callback before the outer release, so the gate stays held
            // from the base currency lookup through the pair lookup.
            gate.acquire()
            PelmelixExchange.getTradingPairOfExchange(
                exchange,
                HopperConfigStore.getInstance().getTargetCurrency(),
                baseCurrency
            ) { tradingPair, error ->
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                } else {
                    // An empty pair leaves the previous pair and polling in place.
                    if (tradingPair != "") {
                        var pair = tradingPair ?: ""
                        // When TickerStore has portal pairs for this exchange, the exchange pair
                        // is swapped for its portal name. A pair with no entry keeps its own name.
                        if (TickerStore.getInstance().getPortalPairs()[exchange]?.isNotEmpty() == true) {
                            pair =
                                TickerStore.getInstance().getPortalPairs()[exchange]?.get(tradingPair)?.portalPair
                                    ?: pair
                        }



                        // The fragment's pair is set only now, after any mapping.
                        // subscribeExchange then restarts polling if it differs from what
                        // MarketPoller has.
                        this.pair = pair
                        subscribeExchange(exchange)
                    }
                }
                // Releases the inner acquire, whether the pair lookup failed or succeeded.
                gate.release()
            }
        }
        // Released after the inner acquire has already been taken, on both the error and the
        // success path.
        gate.release()
    }
    // The asset fetch is issued right after the base currency request, not from its callback.
    gate.acquire()
    PelmelixHopper.getAssets(HopperSession.getInstance().getHopper()?.id ?: "", true) { assets, error ->
        if (error != null) {
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
        } else {
            // The session's assets are replaced with a mutable copy, or with an empty map when
            // none came back. Later balance reads then see zero.
            HopperSession.getInstance().assets = assets?.toMutableMap() ?: LinkedHashMap()
        }
        gate.release()
    }
    // The closing step redraws on the main thread: totals, a fresh ticker-priced draft, the
    // balance labels showing it, and the order labels. It then dismisses the loader.
    gate.schedule {
        CoroutineScope(Dispatchers.Main).launch {
            updateTotalLabels()
            refreshMarketPrice()
            updateBalanceLabels()
            updateAmountFields()
            LoaderManager.getInstance().dismissLoader()
        }
    }
}

/**
 * Sets the current hopper as default once the confirmation's action is tapped. Any other result
 * does nothing.
 */
class OnActionTapped(private val fragment: TradeTabFragment) : (DialogResult) -> Unit {
    override fun invoke(dialogResult: DialogResult) {
        when (dialogResult) {
            DialogResult.ACTION_TAPPED -> {
                // Any loader already showing is dismissed before a new one is shown on the IO
                // coroutine.
                LoaderManager.getInstance().dismissLoader()
                CoroutineScope(Dispatchers.IO).launch {
                    LoaderManager.getInstance()
                        .showLoader(fragment.context ?: fragment.requireActivity())
                    // With no hopper the request is sent with an empty id.
                    PelmelixHopper.setHopperAsDefault(
                        HopperSession.getInstance().getHopper()?.id ?: ""
                    ) { hopper_id, error ->
                        CoroutineScope(Dispatchers.Main).launch {
                            LoaderManager.getInstance().dismissLoader()
                            // A failed request ends quietly with the loader dismissed and no
                            // alert.
                            if (error != null) return@launch
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                fragment.context,
                                fragment.context?.getString(R.string.successfully_updated),
                                fragment.context?.getString(R.string.ok),
                                fragment.context?.getString(R.string.ok)
                            ) {

                            }

                            // After the success alert, the hopper is fetched again so the session
                            // reflects the new default flag.
                            HopperSession.getInstance().fetchHopper()

                        }
                    }
                }

            }
            else -> {}
        }
    }
}

/**
 * A top-level no-op DialogResult handler, like the two objects below it.
 */
object IgnoreResult : (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // No action needed
    }
}

object IgnoreResultFirst : (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // No action needed
    }
}

object IgnoreResultSecond : (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // No action needed
    }
}
