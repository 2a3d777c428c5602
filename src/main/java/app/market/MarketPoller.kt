/*
 * Keeps the shared order book fresh for one exchange and pair by polling every 3000 ms. start
 * stores the pair and exchange, then startPolling posts a self-rescheduling Runnable to a
 * main-thread Handler, guarded by started so only the first call posts it. Each run fetches on an
 * IO coroutine. A successful reply with non-empty asks is written to OrderBookHolder on the main
 * thread, and then an orderbook-changed local broadcast goes out. Each run reads the exchange and
 * pair fields anew, so later start calls switch the polled market without starting a second loop.
 */
package app.market

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import app.analytics.OrderBookHolder
import com.mellavel.BaseApplication
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.HopperAPIGetPairOrderBookOfExchangeData

/**
 * Polls the orderbook data on an interval.
 *
 */
class MarketPoller {
    var handler = Handler(Looper.getMainLooper())

    companion object {
        // There is one shared poller, so every caller shares its started flag and its single loop.
        @JvmField var instance: MarketPoller = MarketPoller()
        fun getInstance() = instance
    }

    var started = false;
    private var exchange = ""
    var pair = ""

    fun start(exchange: String, pair: String) {
        var exchangeVal = exchange;
        this.pair = pair
        this.exchange = exchangeVal
        startPolling()
    }

    /**
     * The id mapping runs on every call, even while a loop is already running, so a new exchange
     * passed to start is mapped before the next run reads it.
     */
    fun startPolling() {
        // Map exchange ids to the ones the API expects
        if (exchange == "coinbasepro") {
            exchange = "gdax"
        }
        if (exchange == "binance_us") {
            exchange = "binanceus"
        }
        if (!started) {
            started = true
            val task = object : Runnable {
                override fun run() {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // Escapes the slash for the request, so BTC/USD becomes BTC%2FUSD. An
                            // empty pair skips the request, but the loop keeps rescheduling.
                            val pairVal = this@MarketPoller.pair.replace("/", "%2F");
                            if (pairVal != "") {

                                PelmelixExchange.getPairOrderBookOfExchange(
                                    exchange,
                                    pairVal,
                                    5
                                ) { data: HopperAPIGetPairOrderBookOfExchangeData?, error: HopperAPIError? ->
                                    if (error == null) {
                                        // The store write and the broadcast happen on the main
                                        // thread. A reply without asks leaves the previous book in
                                        // place.
                                        CoroutineScope(Dispatchers.Main).launch {
                                            if (data != null) {
                                                if (data.asks != null && (data.asks?.size
                                                        ?: 0) > 0
                                                ) {
                                                    OrderBookHolder.getInstance()
                                                        .orderBook = data
                                                    sendBroadcast2(AppConfig.getOrderbookChangedEvent())
                                                }
                                            }
                                        }
                                    } else {
                                        print(error)
                                    }
                                }

                            }


                        } catch (e: Exception) {
                            print(e)
                        }
                    }
                    // The task reschedules right after launching the coroutine, so runs stay 3000
                    // ms apart no matter how long a request takes.
                    handler.postDelayed(this, 3000)
                }
            }
            handler.post(task)
        }
    }

    private fun sendBroadcast2(intent: String) {
        val intent = Intent(intent)
        LocalBroadcastManager.getInstance(BaseApplication.appContext).sendBroadcast(intent)
    }
}
