/*
 * Shows a market screen with two switchable panels: a web chart for a trading pair and a
 * five-level order book for that pair. bindViews reads the pair, the target currency and the
 * starting panel from the launching intent, and every later step depends on the views and fields
 * it sets. loadTradingWebView builds the chart URL from the session exchange and the MarketUtils
 * options. populateOrderBook reads the shared OrderBookHolder snapshot into the rows. MarketPoller
 * is started for the pair, and each local orderbook-changed broadcast repaints the book on the
 * main thread. Picking a new currency resolves a new pair off the main thread, and ResultCallback
 * then reloads the chart, the book and the polling.
 */
package com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputFilter
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.OrderBookHolder
import app.chart.ChartUrlBuilder
import app.chart.ui.ChartFullScreenSheet
import config.HopperConfigStore
import app.format.NumberFormatter
import app.trademodels.CandleSize
import app.market.MarketPoller
import app.order.TradeTabFragment
import app.ui.candlesize.CandleSizeDialogFragment
import app.ui.candlesize.CandleStyleSheet
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import currencyselect.CurrencySelectDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange

/**
 * Activity that keeps all screen state in mutable fields shared by its methods; any method that
 * touches a lateinit view may only run after bindViews in onCreate.
 */
class TradeTabChartAndOrderbookScreen : BaseActivity() {

    /**
     * Depth-bar backgrounds of the five bid rows; populateOrderBook sets each one's percent width
     * from that row's share of the visible bid amount.
     */
    lateinit var buyFirstBackground: ConstraintLayout
    lateinit var buySecondBackground: ConstraintLayout
    lateinit var buyThirdBackground: ConstraintLayout
    lateinit var buyFourthBackground: ConstraintLayout
    lateinit var buyFifthBackground: ConstraintLayout

    /**
     * Bid row text follows book order: the First row shows bids[0] and the Fifth shows bids[4].
     */
    lateinit var buyFirstPrice: TextView
    lateinit var buySecondPrice: TextView
    lateinit var buyThirdPrice: TextView
    lateinit var buyFourthPrice: TextView
    lateinit var buyFifthPrice: TextView

    lateinit var buyFirstAmount: TextView
    lateinit var buySecondAmount: TextView
    lateinit var buyThirdAmount: TextView
    lateinit var buyFourthAmount: TextView
    lateinit var buyFifthAmount: TextView

    lateinit var buyFirstTotal: TextView
    lateinit var buySecondTotal: TextView
    lateinit var buyThirdTotal: TextView
    lateinit var buyFourthTotal: TextView
    lateinit var buyFifthTotal: TextView

    /**
     * Ask rows run in reverse book order: the First row shows asks[4] and the Fifth shows asks[0],
     * the lowest filtered ask.
     */
    lateinit var sellFirstBackground: ConstraintLayout
    lateinit var sellSecondBackground: ConstraintLayout
    lateinit var sellThirdBackground: ConstraintLayout
    lateinit var sellFourthBackground: ConstraintLayout
    lateinit var sellFifthBackground: ConstraintLayout

    lateinit var sellFirstPrice: TextView
    lateinit var sellSecondPrice: TextView
    lateinit var sellThirdPrice: TextView
    lateinit var sellFourthPrice: TextView
    lateinit var sellFifthPrice: TextView

    lateinit var sellFirstAmount: TextView
    lateinit var sellSecondAmount: TextView
    lateinit var sellThirdAmount: TextView
    lateinit var sellFourthAmount: TextView
    lateinit var sellFifthAmount: TextView

    lateinit var sellFirstTotal: TextView
    lateinit var sellSecondTotal: TextView
    lateinit var sellThirdTotal: TextView
    lateinit var sellFourthTotal: TextView
    lateinit var sellFifthTotal: TextView


    /**
     * Column header labels take their currency names, and spreadAmount and lastAmount show the
     * values computed at the end of populateOrderBook.
     */
    lateinit var priceCurrencyTextView: TextView
    lateinit var amountCurrencyTextView: TextView
    lateinit var totalCurrencyTextView: TextView
    lateinit var spreadAmount: TextView
    lateinit var lastAmount: TextView


    lateinit var backButton: ConstraintLayout
    lateinit var quoteCurrencyText: TextView
    lateinit var targetCurrencyText: TextView
    lateinit var selectTargetCurrencyButton: MaterialCardView

    lateinit var chartButton: ConstraintLayout
    lateinit var orderBookButton: ConstraintLayout
    lateinit var chartIcon: ImageView
    lateinit var orderBookIcon: ImageView
    /**
     * Selects the panel: true for the chart, false for the order book. bindViews sets it from the
     * intent, showChart and showOrderBook overwrite it, and updateTabIcons and restoreTabState
     * read it.
     */
    var chartVisible = false
    lateinit var chartView: CardView
    lateinit var orderBookView: CardView

    lateinit var chartExpandableView: ConstraintLayout
    lateinit var orderBookExpandableView: ConstraintLayout
    lateinit var tradingWebView: WebView
    lateinit var candleSizeButton: ConstraintLayout
    lateinit var candleStyleButton: ConstraintLayout
    lateinit var chartFullScreenButton: ImageView

    lateinit var size: CandleSize

    /**
     * Set only by loadTradingWebView, and also passed to the full-screen chart sheet; it stays
     * empty until a non-empty pair has been loaded.
     */
    var tradingUrl: String = ""
    /**
     * Overwritten from the session on every chart load; selectTargetCoin sends its current value
     * to the pair lookup, so before the first load that value is the empty string.
     */
    var exchange: String = ""
    var pair: String = ""
    /**
     * Evaluated once when the activity is constructed, so a later change in the session does not
     * reach this screen; the fallback is used when the session has no hopper.
     */
    val baseCurrency = (HopperSession.getInstance().hopper?.baseCurrency
        ?: "0")
    var targetCurrency: String = ""

    /**
     * Only checks that the intent is non-null and ignores its contents, since the new data is read
     * from OrderBookHolder; it moves to the main dispatcher because populateOrderBook writes to
     * views.
     */
    var tradeBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            if (intent != null) {
                val mainScope = CoroutineScope(Dispatchers.Main)
                mainScope.launch {
                    populateOrderBook()
                }
            }
        }
    }

    /**
     * Stores the chosen coin in the field and in the config store, then refreshes the header; the
     * header shows the store's value rather than the argument. The pair lookup runs on the IO
     * dispatcher, and ResultCallback receives its result.
     */
    fun selectTargetCoin(coin: String) {
        targetCurrency = coin
        HopperConfigStore.getInstance().setTargetCurrency(targetCurrency)
        quoteCurrencyText.text = baseCurrency
        targetCurrencyText.text = HopperConfigStore.getInstance().targetCurrency
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getTradingPairOfExchange(
                exchange,
                targetCurrency,
                baseCurrency,
                ResultCallback()
            )
        }
    }

    /**
     * Attaches the handlers for the header and panel controls; it must run after bindViews,
     * because every listener target is a lateinit view.
     */
    fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        chartButton.setOnClickListener {
            showChart()
        }

        orderBookButton.setOnClickListener {
            showOrderBook()
        }

        candleSizeButton.setOnClickListener {
            // Both candle dialogs are given this activity as a constructor argument and are shown
            // through supportFragmentManager.
            val dialogFragment = CandleSizeDialogFragment(this@TradeTabChartAndOrderbookScreen)
            dialogFragment.show(supportFragmentManager, "candleSizeFragment")
        }


        candleStyleButton.setOnClickListener {
            CandleStyleSheet(this@TradeTabChartAndOrderbookScreen).show(
                supportFragmentManager,
                "candleSizeFragment"
            )
        }

        selectTargetCurrencyButton.setOnClickListener {
            // CurrencySelectDialog receives no fragment here; this activity goes in the third
            // argument.
            val tradeFragment = null
            CurrencySelectDialog(
                tradeFragment,
                true,
                this@TradeTabChartAndOrderbookScreen
            ).show(
                supportFragmentManager,
                "currencyDialog"
            )
        }

        chartFullScreenButton.setOnClickListener {
            // The sheet receives the URL from the last load; if loadTradingWebView returned early
            // because the pair was empty, that URL is the empty string.
            val dialog = ChartFullScreenSheet()
            dialog.url = tradingUrl
            AnalyticsTracker.getInstance().logEvent("candle_full_size_selected_trade_chart", null)
            dialog.show(supportFragmentManager, "fullScreenChart")
        }

    }

    /**
     * Starts polling the session exchange for the current pair, falling back to a fixed exchange
     * string, and subscribes to orderbook-changed broadcasts. onCreate, onResume and a successful
     * ResultCallback all call it, and ResultCallback calls it after the pair has changed.
     */
    fun registerTradeReceiver() {
        MarketPoller.getInstance()
            .start(
                HopperSession.getInstance().hopper?.exchange ?: "binance",
                pair
            )
        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
            .registerReceiver(
                tradeBroadcastReceiver,
                IntentFilter(AppConfig.orderbookChangedEvent)
            )
    }

    /**
     * Paired with registerTradeReceiver; onStop and onDestroy call it, so no broadcast reaches the
     * screen while it is stopped.
     */
    fun unregisterTradeReceiver() {
        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
            .unregisterReceiver(tradeBroadcastReceiver)
    }

    /**
     * Hides both panels first so that only one is visible, then shows the order book with an
     * animated transition and sets the icons to match.
     */
    fun showOrderBook() {
        hideTabViews()
        TransitionManager.beginDelayedTransition(orderBookView, AutoTransition())
        orderBookView.visibility = View.VISIBLE
        chartVisible = false
        updateTabIcons()
    }

    /**
     * Same order as showOrderBook, but the chart becomes the visible panel and chartVisible
     * becomes true.
     */
    fun showChart() {
        hideTabViews()
        TransitionManager.beginDelayedTransition(chartView, AutoTransition())
        chartView.visibility = View.VISIBLE
        chartVisible = true
        updateTabIcons()
    }

    fun resetTabIcons() {
        chartIcon.setImageResource(R.drawable.ic_trade_chart_inactive_icon)
        orderBookIcon.setImageResource(R.drawable.ic_trade_orderbook_inactive_icon)
    }

    /**
     * Hides both panels with animated transitions and sets both icons to inactive, leaving the
     * caller to choose which panel to show next.
     */
    fun hideTabViews() {
        TransitionManager.beginDelayedTransition(chartView, AutoTransition())
        chartView.visibility = View.GONE

        TransitionManager.beginDelayedTransition(orderBookView, AutoTransition())
        orderBookView.visibility = View.GONE

        resetTabIcons()
    }

    /**
     * Sets the active icon for whichever panel chartVisible selects and the inactive icon for the
     * other one.
     */
    fun updateTabIcons() {
        resetTabIcons()
        if (chartVisible) {
            chartIcon.setImageResource(R.drawable.ic_trade_chart_active_icon)
            orderBookIcon.setImageResource(R.drawable.ic_trade_orderbook_inactive_icon)
        } else {
            chartIcon.setImageResource(R.drawable.ic_trade_chart_inactive_icon)
            orderBookIcon.setImageResource(R.drawable.ic_trade_orderbook_active_icon)
        }
    }

    /**
     * Applies the panel chosen by the intent when the screen opens; showChart and showOrderBook
     * already set the icons, so the final call sets the same icons again.
     */
    fun restoreTabState() {
        if (chartVisible) {
            hideTabViews()
            showChart()
        } else {
            hideTabViews()
            showOrderBook()
        }
        updateTabIcons()
    }

    /**
     * Does nothing while pair is empty. Otherwise it refreshes exchange from the session, asks
     * ChartUrlBuilder for a URL built from the candle style, the timeframe and a fixed "en"
     * locale, and loads that URL. ResultCallback calls it again after each pair change.
     */
    fun loadTradingWebView() {
        if (pair == "") {
            return
        }
        tradingWebView.webViewClient = WebViewClient()
        exchange = HopperSession.getInstance().hopper?.exchange ?: "binance"

        tradingUrl = ChartUrlBuilder.getInstance().buildUrl(
                exchange = exchange,
                pair = pair,
                style = MarketUtils.getCandleOption(),
                size = MarketUtils.getTimeframeOption(),
                locale = "en"
            )

        tradingWebView.apply {
            // Each load starts with the cache, the back history and all cookies cleared;
            // removeAllCookies takes a null callback, so nothing waits for it to finish.
            clearCache(true)
            clearHistory()

            CookieManager
                .getInstance()
                .removeAllCookies(null)

            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

            isScrollbarFadingEnabled = true

            // JavaScript and DOM storage are enabled for the loaded page; wide-viewport and
            // overview mode size the page to the view width, and the built-in zoom controls allow
            // zooming.
            settings.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                builtInZoomControls = true
                loadWithOverviewMode = true
                domStorageEnabled = true
            }
        }
        tradingWebView.loadUrl(tradingUrl)
    }

    /**
     * Repaints the column headers, the ten book rows, the depth bars, the last value and the
     * spread from the current OrderBookHolder snapshot. It writes to views, so it must run on the
     * main thread.
     */
    fun populateOrderBook() {

        priceCurrencyTextView.text = baseCurrency
        amountCurrencyTextView.text = targetCurrency
        totalCurrencyTextView.text = baseCurrency

        val orderBook = OrderBookHolder.getInstance().orderBook
        // Destructuring takes each entry's first element as its price, and entries whose price is
        // not above 0 are dropped before any index is used.
        val bids = orderBook?.bids?.filter { (price, _) ->
            price > 0
        }
        val asks = OrderBookHolder.getInstance().orderBook?.asks?.filter { (price, _) ->
            price > 0
        }

        // Row text is written only when at least five asks remain after filtering; with four or
        // fewer, every ask row keeps its previous text.
        if (asks != null && asks.size > 4) {

            // A LengthFilter on a TextView also applies to setText, so an amount longer than 7
            // characters is cut off: "0.123456789" is shown as "0.12345".
            sellFirstAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            sellSecondAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            sellThirdAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            sellFourthAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            sellFifthAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))

            sellFirstPrice.text = NumberFormatter.formatPlainDecimal(asks[4].first())
            sellSecondPrice.text = NumberFormatter.formatPlainDecimal(asks[3].first())
            sellThirdPrice.text = NumberFormatter.formatPlainDecimal(asks[2].first())
            sellFourthPrice.text = NumberFormatter.formatPlainDecimal(asks[1].first())
            sellFifthPrice.text = NumberFormatter.formatPlainDecimal(asks[0].first())

            sellFirstAmount.text = asks[4][1].toString()
            sellSecondAmount.text = asks[3][1].toString()
            sellThirdAmount.text = asks[2][1].toString()
            sellFourthAmount.text = asks[1][1].toString()
            sellFifthAmount.text = asks[0][1].toString()

            // Each total is price times amount: an ask at 100.5 for 2 shows 201.0.
            sellFirstTotal.text =
                NumberFormatter.formatPlainDecimal(asks[4][0] * asks[4][1])
            sellSecondTotal.text =
                NumberFormatter.formatPlainDecimal(asks[3][0] * asks[3][1])
            sellThirdTotal.text =
                NumberFormatter.formatPlainDecimal(asks[2][0] * asks[2][1])
            sellFourthTotal.text =
                NumberFormatter.formatPlainDecimal(asks[1][0] * asks[1][1])
            sellFifthTotal.text =
                NumberFormatter.formatPlainDecimal(asks[0][0] * asks[0][1])
        }
        // The bid side follows the same rule: with fewer than five bids, no bid row text changes.
        if (bids != null && bids.size > 4) {

            buyFirstAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            buySecondAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            buyThirdAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            buyFourthAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
            buyFifthAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))

            buyFirstPrice.text = NumberFormatter.formatPlainDecimal(bids[0].first())
            buySecondPrice.text = NumberFormatter.formatPlainDecimal(bids[1].first())
            buyThirdPrice.text = NumberFormatter.formatPlainDecimal(bids[2].first())
            buyFourthPrice.text = NumberFormatter.formatPlainDecimal(bids[3].first())
            buyFifthPrice.text = NumberFormatter.formatPlainDecimal(bids[4].first())

            buyFirstAmount.text = bids[0][1].toString()
            buySecondAmount.text = bids[1][1].toString()
            buyThirdAmount.text = bids[2][1].toString()
            buyFourthAmount.text = bids[3][1].toString()
            buyFifthAmount.text = bids[4][1].toString()

            buyFirstTotal.text =
                NumberFormatter.formatPlainDecimal(bids[0][0] * bids[0][1])
            buySecondTotal.text =
                NumberFormatter.formatPlainDecimal(bids[1][0] * bids[1][1])
            buyThirdTotal.text =
                NumberFormatter.formatPlainDecimal(bids[2][0] * bids[2][1])
            buyFourthTotal.text =
                NumberFormatter.formatPlainDecimal(bids[3][0] * bids[3][1])
            buyFifthTotal.text =
                NumberFormatter.formatPlainDecimal(bids[4][0] * bids[4][1])
        }

        // The last value is capped at 7 characters and the spread at 10.
        lastAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
        spreadAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))

        // Takes the amounts of the first five bids, where any missing level becomes null.
        val buyFirstAmount = bids?.getOrNull(0)?.get(1)
        val buySecondAmount = bids?.getOrNull(1)?.get(1)
        val buyThirdAmount = bids?.getOrNull(2)?.get(1)
        val buyFourthAmount = bids?.getOrNull(3)?.get(1)
        val buyFifthAmount = bids?.getOrNull(4)?.get(1)

        // A missing second to fifth bid counts as 0, but a missing first bid makes the total null
        // and skips the bars. Amounts 1, 1, 2, 4 and 2 give a total of 10 and widths 0.1, 0.1,
        // 0.2, 0.4 and 0.2.
        val totalAmount = buyFirstAmount?.plus(buySecondAmount ?: 0.0)
            ?.plus(buyThirdAmount ?: 0.0)?.plus(buyFourthAmount ?: 0.0)
            ?.plus(buyFifthAmount ?: 0.0)

        // Each row's depth bar width is its share of the five visible amounts
        if (totalAmount != null && totalAmount > 0) {
            // The casts require each background's parent to be a ConstraintLayout; assigning the
            // params back to the view requests a new layout, which applies the new widths.
            val buyFirstLayoutParams = buyFirstBackground.layoutParams as ConstraintLayout.LayoutParams
            val buySecondLayoutParams = buySecondBackground.layoutParams as ConstraintLayout.LayoutParams
            val buyThirdLayoutParams = buyThirdBackground.layoutParams as ConstraintLayout.LayoutParams
            val buyFourthLayoutParams = buyFourthBackground.layoutParams as ConstraintLayout.LayoutParams
            val buyFifthLayoutParams = buyFifthBackground.layoutParams as ConstraintLayout.LayoutParams

            buyFirstLayoutParams.height = buyFirstLayoutParams.height
            buySecondLayoutParams.height = buySecondLayoutParams.height
            buyThirdLayoutParams.height = buyThirdLayoutParams.height
            buyFourthLayoutParams.height = buyFourthLayoutParams.height
            buyFifthLayoutParams.height = buyFifthLayoutParams.height

            buyFirstLayoutParams.matchConstraintPercentWidth =
                (buyFirstAmount ?: 0.0).div(totalAmount).toFloat()
            buyFirstBackground.layoutParams = buyFirstLayoutParams

            buySecondLayoutParams.matchConstraintPercentWidth =
                (buySecondAmount ?: 0.0).div(totalAmount).toFloat()
            buySecondBackground.layoutParams = buySecondLayoutParams

            buyThirdLayoutParams.matchConstraintPercentWidth =
                (buyThirdAmount ?: 0.0).div(totalAmount).toFloat()
            buyThirdBackground.layoutParams = buyThirdLayoutParams

            buyFourthLayoutParams.matchConstraintPercentWidth =
                (buyFourthAmount ?: 0.0).div(totalAmount).toFloat()
            buyFourthBackground.layoutParams = buyFourthLayoutParams

            buyFifthLayoutParams.matchConstraintPercentWidth =
                (buyFifthAmount ?: 0.0).div(totalAmount).toFloat()
            buyFifthBackground.layoutParams = buyFifthLayoutParams
        }

        // Ask amounts are read in the same reversed order as the ask rows. Because the sum starts
        // from asks[4], the ask bars change only when at least five asks exist, while the bid bars
        // need just one bid.
        val sellFirstAmount = asks?.getOrNull(4)?.get(1)
        val sellSecondAmount = asks?.getOrNull(3)?.get(1)
        val sellThirdAmount = asks?.getOrNull(2)?.get(1)
        val sellFourthAmount = asks?.getOrNull(1)?.get(1)
        val sellFifthAmount = asks?.getOrNull(0)?.get(1)

        val sellTotalAmount = sellFirstAmount?.plus(sellSecondAmount ?: 0.0)
            ?.plus(sellThirdAmount ?: 0.0)?.plus(sellFourthAmount ?: 0.0)
            ?.plus(sellFifthAmount ?: 0.0)

        if (sellTotalAmount != null && sellTotalAmount > 0) {
            val buyFirstLayoutParams = sellFirstBackground.layoutParams as ConstraintLayout.LayoutParams
            val buySecondLayoutParams = sellSecondBackground.layoutParams as ConstraintLayout.LayoutParams
            val buyThirdLayoutParams = sellThirdBackground.layoutParams as ConstraintLayout.LayoutParams
            val buyFourthLayoutParams = sellFourthBackground.layoutParams as ConstraintLayout.LayoutParams
            val buyFifthLayoutParams = sellFifthBackground.layoutParams as ConstraintLayout.LayoutParams

            buyFirstLayoutParams.height = buyFirstLayoutParams.height
            buySecondLayoutParams.height = buySecondLayoutParams.height
            buyThirdLayoutParams.height = buyThirdLayoutParams.height
            buyFourthLayoutParams.height = buyFourthLayoutParams.height
            buyFifthLayoutParams.height = buyFifthLayoutParams.height

            buyFirstLayoutParams.matchConstraintPercentWidth =
                (sellFirstAmount ?: 0.0).div(sellTotalAmount).toFloat()
            sellFirstBackground.layoutParams = buyFirstLayoutParams

            buySecondLayoutParams.matchConstraintPercentWidth =
                (sellSecondAmount ?: 0.0).div(sellTotalAmount).toFloat()
            sellSecondBackground.layoutParams = buySecondLayoutParams

            buyThirdLayoutParams.matchConstraintPercentWidth =
                (sellThirdAmount ?: 0.0).div(sellTotalAmount).toFloat()
            sellThirdBackground.layoutParams = buyThirdLayoutParams

            buyFourthLayoutParams.matchConstraintPercentWidth =
                (sellFourthAmount ?: 0.0).div(sellTotalAmount).toFloat()
            sellFourthBackground.layoutParams = buyFourthLayoutParams

            buyFifthLayoutParams.matchConstraintPercentWidth =
                (sellFifthAmount ?: 0.0).div(sellTotalAmount).toFloat()
            sellFifthBackground.layoutParams = buyFifthLayoutParams
        }

        // The value labelled last is the first filtered ask price and bestPrice is the first
        // filtered bid price; a missing side counts as 0. An ask of 101.5 and a bid of 101.0 give
        // a spread of 0.5, and with no bids the spread equals the ask.
        val lastVal = asks?.getOrNull(0)?.first() ?: 0.0
        val bestPrice = bids?.getOrNull(0)?.first() ?: 0.0
        val spreadVal: Double = lastVal - bestPrice

        lastAmount.text = NumberFormatter.formatPlainDecimal(lastVal)
        spreadAmount.text = NumberFormatter.formatPlainDecimal(spreadVal)
    }

    /**
     * Fills the header from baseCurrency and the target currency read from the intent.
     */
    fun setHeaderCurrencies() {
        quoteCurrencyText.text = baseCurrency
        targetCurrencyText.text = targetCurrency
    }

    /**
     * Must run first in onCreate, because it sets every lateinit view and also pair, chartVisible
     * and targetCurrency from the intent.
     */
    fun bindViews() {
        backButton = findViewById(R.id.tradeTabChartBackButton)
        quoteCurrencyText = findViewById(R.id.tradeTabChartQuoteCurrencyText)
        targetCurrencyText = findViewById(R.id.tradeTabChartTargetCurrency)
        selectTargetCurrencyButton = findViewById(R.id.tradeTabChartTargetCurrencyCardView)
        chartButton = findViewById(R.id.tradeTabChartChartButton)
        orderBookButton = findViewById(R.id.tradeTabChartOrderBookButton)

        chartIcon = findViewById(R.id.tradeChartIconImage)
        orderBookIcon = findViewById(R.id.tradeOrderBookIconImage)
        chartView = findViewById(R.id.chartCardView)
        orderBookView = findViewById(R.id.orderBookCardView)
        chartExpandableView = findViewById(R.id.tradeTabChartView)
        orderBookExpandableView = findViewById(R.id.orderBookView)

        tradingWebView = findViewById(R.id.tradeTabChartWebView)
        candleSizeButton = findViewById(R.id.tradeTabCandleSizeButton)
        candleStyleButton = findViewById(R.id.tradeTabCandleStyleButton)
        chartFullScreenButton = findViewById(R.id.tradeTabChartGoFullScreenChartImage)

        val intent = intent
        // Each missing extra falls back to a fixed default: a fixed pair string, the order book
        // panel, and a fixed target currency.
        pair = intent.getStringExtra("pair") ?: "USDTBTC"
        chartVisible = intent.getBooleanExtra("obdeViaToChart", false)
        targetCurrency = intent.getStringExtra("targetCurr") ?: "ETH"

        // This call has to come after the header views are found and after targetCurrency is read
        // from the intent.
        setHeaderCurrencies()

        sellFirstBackground = findViewById(R.id.firstSellConstraintLayout)
        sellSecondBackground = findViewById(R.id.secondSellConstraintLayout)
        sellThirdBackground = findViewById(R.id.thirdSellConstraintLayout)
        sellFourthBackground = findViewById(R.id.fourthSellConstraintLayout)
        sellFifthBackground = findViewById(R.id.fifthSellConstraintLayout)

        sellFirstPrice = findViewById(R.id.firstSellTextPrice)
        sellSecondPrice = findViewById(R.id.secondSellTextPrice)
        sellThirdPrice = findViewById(R.id.thirdSellTextPrice)
        sellFourthPrice = findViewById(R.id.fourthSellTextPrice)
        sellFifthPrice = findViewById(R.id.fifthSellTextPrice)

        sellFirstAmount = findViewById(R.id.firstSellAmountText)
        sellSecondAmount = findViewById(R.id.secondSellAmountText)
        sellThirdAmount = findViewById(R.id.thirdSellAmountText)
        sellFourthAmount = findViewById(R.id.fourthSellAmountText)
        sellFifthAmount = findViewById(R.id.fifthSellAmountText)

        sellFirstTotal = findViewById(R.id.firstSellTotalText)
        sellSecondTotal = findViewById(R.id.secondSellTotalText)
        sellThirdTotal = findViewById(R.id.thirdSellTotalText)
        sellFourthTotal = findViewById(R.id.fourthSellTotalText)
        sellFifthTotal = findViewById(R.id.fifthSellTotalText)

        buyFirstBackground = findViewById(R.id.firstBuyConstraintLayout)
        buySecondBackground = findViewById(R.id.secondBuyConstraintLayout)
        buyThirdBackground = findViewById(R.id.thirdBuyConstraintLayout)
        buyFourthBackground = findViewById(R.id.fourthBuyConstraintLayout)
        buyFifthBackground = findViewById(R.id.fifthBuyConstraintLayout)

        buyFirstPrice = findViewById(R.id.firstBuyTextPrice)
        buySecondPrice = findViewById(R.id.secondBuyTextPrice)
        buyThirdPrice = findViewById(R.id.thirdBuyTextPrice)
        buyFourthPrice = findViewById(R.id.fourthBuyTextPrice)
        buyFifthPrice = findViewById(R.id.fifthBuyTextPrice)

        buyFirstAmount = findViewById(R.id.firstBuyAmountText)
        buySecondAmount = findViewById(R.id.secondBuyAmountText)
        buyThirdAmount = findViewById(R.id.thirdBuyAmountText)
        buyFourthAmount = findViewById(R.id.fourthBuyAmountText)
        buyFifthAmount = findViewById(R.id.fifthBuyAmountText)

        buyFirstTotal = findViewById(R.id.firstBuyTotalText)
        buySecondTotal = findViewById(R.id.secondBuyTotalText)
        buyThirdTotal = findViewById(R.id.thirdBuyTotalText)
        buyFourthTotal = findViewById(R.id.fourthBuyTotalText)
        buyFifthTotal = findViewById(R.id.fifthBuyTotalText)

        priceCurrencyTextView = findViewById(R.id.tradeTabOrderBookPriceValueText)
        amountCurrencyTextView = findViewById(R.id.tradeTabOrderBookAmountValueText)
        totalCurrencyTextView = findViewById(R.id.tradeTabOrderBookTotalValueText)
        spreadAmount = findViewById(R.id.tradeTabOrderBookValueValueText)
        lastAmount = findViewById(R.id.tradeTabOrderBookLastValueText)

    }

    /**
     * Order matters: views and intent values come first; the panel and listeners follow; the chart
     * and book are drawn; polling and the receiver start last, after the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trade_tab_chart_screen)

        bindViews()
        restoreTabState()
        setupClickListeners()
        loadTradingWebView()
        populateOrderBook()
        registerTradeReceiver()

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterTradeReceiver()
    }

    /**
     * Returning to the foreground restarts polling and resubscribes, reversing the unregistration
     * that onStop performs.
     */
    override fun onResume() {
        super.onResume()
        registerTradeReceiver()
    }

    override fun onStop() {
        super.onStop()
        unregisterTradeReceiver()
    }

    /**
     * Adds the slide-out animation to every close, including the back button's finish call.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.left_in_animation,
            R.anim.right_out_animation
        )
    }

    /**
     * Function object passed to getTradingPairOfExchange; whatever thread invokes it, its work is
     * posted to the main dispatcher because it changes views. On an error it shows an alert and
     * leaves the pair as it was.
     */
    private inner class ResultCallback : (String?, HopperAPIError?) -> Unit {
        override fun invoke(pairTitle: String?, error: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (error != null) {
                    // The alert shows the error message, or an empty string when there is none;
                    // both button labels are the close string, and IgnoreResultCallback discards
                    // the choice.
                    AlertDialogManager.getInstance()
                        .show(
                            DialogType.ERROR,
                            this@TradeTabChartAndOrderbookScreen,
                            error.errMessage ?: "",
                            getString(R.string.close), getString(R.string.close),
                            IgnoreResultCallback()
                        );
                } else {
                    // After a successful lookup the pair changes, so the chart, the book and the
                    // polling are all restarted for it.
                    if (pairTitle != null) pair = pairTitle
                    // No title returned: build it from the config store value and the base currency
                    else pair = (
                        "${HopperConfigStore.getInstance().getDefaultPairPrefix()}${this@TradeTabChartAndOrderbookScreen.baseCurrency}"
                    )
                    loadTradingWebView()
                    populateOrderBook()
                    registerTradeReceiver()
                }
            }
        }

        /**
         * A DialogResult handler that does nothing with the result.
         */
        private inner class IgnoreResultCallback : (DialogResult) -> Unit {
            override fun invoke(p1: DialogResult) = Unit
        }
    }

    /**
     * Suspend wrapper around populateOrderBook that does not switch dispatcher, so its caller must
     * already be on the main thread.
     */
    private inner class RefreshCoroutine {
        suspend fun refresh() {
            populateOrderBook()
        }
    }
}
