/*
 * Shows a candle chart for a trading pair in a WebView, with a button that opens the same chart
 * full screen in a sheet. onCreateView binds the views before loading and wiring them, because
 * both later steps use the lateinit views. The URL is built from the session's exchange, the pair
 * and the MarketUtils candle and timeframe options, then kept in chartUrl for the sheet.
 */
package trade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.fragment.app.Fragment

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.chart.ChartUrlBuilder
import app.chart.ui.ChartFullScreenSheet
import app.trademodels.CandleSize
import app.progress.CallbackGate
import app.ui.candlesize.CandleSizeDialogFragment
import app.ui.candlesize.CandleStyleSheet

import com.mellavel.R
import com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook.TradeTabChartAndOrderbookScreen

class TradeChartFragment : Fragment() {
    lateinit var rootView: View
    /**
     * Read once when the fragment object is constructed, with "0" used when the session has no
     * hopper.
     */
    val baseCurrency: String = HopperSession.accessor.getInstance().hopper?.baseCurrency ?: "0"
    lateinit var tradingWebView: WebView
    lateinit var fullScreenButton: ImageView
    lateinit var size: CandleSize

    var chartUrl: String = ""
    var exchange: String = ""
    /**
     * Must be set before the view is created, since loadChart does nothing while it is empty.
     */
    var pair: String = ""

    fun setupFullScreenButton() {
        val screen = TradeTabChartAndOrderbookScreen()
        CandleSizeDialogFragment(screen)
        CandleStyleSheet(screen)
        val formSheet = ChartFullScreenSheet()
        fullScreenButton.setOnClickListener {
            // Read at click time, so the sheet gets the URL from the latest loadChart call.
            formSheet.url = chartUrl
            AnalyticsTracker.getInstance().logEvent("candle_full_size_selected_trade_chart", null)
            formSheet.show(requireFragmentManager(), "fullScreenChart")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_elvavel_chart, container, false)
        bindViews()
        loadChart()
        setupFullScreenButton()
        return rootView
    }

    fun loadChart() {

        // With an empty pair nothing is configured or loaded, and chartUrl keeps its previous
        // value, which is empty at first.
        if(pair == ""){
            return
        }

        tradingWebView.webViewClient = WebViewClient()
        CallbackGate()
        exchange = HopperSession.accessor.getInstance().hopper?.exchange ?: "binance"
        chartUrl = ChartUrlBuilder.getInstance().buildUrl(
            exchange,
            pair,
            MarketUtils.candleOption,
            MarketUtils.timeframeOption,
            "en"
        )
        // Passing true also clears cached files on disk. The cookie call below empties the
        // app-wide cookie store, not just this view's.
        tradingWebView.clearCache(true)
        tradingWebView.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        tradingWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        tradingWebView.isScrollbarFadingEnabled = true
        val webSettings = tradingWebView.settings
        // The chart page gets JavaScript and DOM storage. Wide viewport with overview mode lays
        // the page out at its declared width and zooms out to fit.
        webSettings.javaScriptEnabled = true

        webSettings.useWideViewPort = true

        webSettings.builtInZoomControls = true

        webSettings.loadWithOverviewMode = true

        webSettings.domStorageEnabled = true

        tradingWebView.loadUrl(chartUrl)
    }

    fun bindViews() {
        tradingWebView = rootView.findViewById(R.id.tradingWebView)
        fullScreenButton = rootView.findViewById(R.id.showFullScreenButton)
    }
}
