/*
 * Refreshes the shared TickerStore for one exchange by fetching its ticker endpoint every 3000 ms.
 * start sets the exchange and calls startPolling, which maps the id and posts pollTask to a
 * main-thread Handler only when polling is not already started. stopPolling removes the pending
 * task and clears the flag, so a later start begins a fresh loop. Each run does the HTTP call and
 * the Gson parse on an IO coroutine. Then, on the main thread, it replaces the store's tickers and
 * sends a ticker-changed local broadcast when the reply holds at least one ticker.
 */
package app.market

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import app.analytics.TickerStore
import com.mellavel.BaseApplication
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

/**
 * Polls the tickers API on an interval.
 *
 */
class TickerPoller {
    var handler = Handler(Looper.getMainLooper())

    companion object {
        @JvmField var instance: TickerPoller = TickerPoller()
        fun getInstance() = instance
    }

    var started = false;
    var exchange = ""

    fun start(exchange: String) {
        var exchangeVal = exchange;

        this.exchange = exchangeVal
        startPolling()
    }

    fun startPolling() {
        // Only a call made while not polling starts a loop and maps the exchange id.
        if (!started) {
            // Map exchange ids to the ones the API expects
            if (exchange == "coinbasepro") {
                exchange = "gdax"
            }
            if (exchange == "binance_us") {
                exchange = "binanceus"
            }
            started = true
            handler.post(pollTask)
        }
    }

    private fun sendBroadcast3(intent: String) {
        val intent = Intent(intent)
        LocalBroadcastManager.getInstance(BaseApplication.appContext).sendBroadcast(intent)
    }

    fun stopPolling() {
        // Removing the pending callback ends the loop, but a coroutine already launched by the
        // last run still finishes and may still update the store.
        handler.removeCallbacks(pollTask)
        started = false
    }

    var pollTask: Runnable = object : Runnable {
        override fun run() {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val app = BaseApplication.getInstance()!!
                    // While the app is in the background no request is made, but the run below
                    // still reschedules itself, so polling resumes once the app returns to the
                    // foreground.
                    if (!app.isInForeground()) {
                        return@launch
                    }
                    val url =
                        "https://api.trading-app.example/v1/exchange/" + exchange + "/ticker";
                    val client = OkHttpClient()

                    val request = Request.Builder()
                        .url(HopperAPIEnvironment.local(url))
                        .build()

                    val response = client.newCall(request).execute()
                    val responseBody = response.body
                    // A missing body becomes an empty string, which Gson parses to null, so the
                    // store update below is skipped.
                    val responseBodyString = responseBody?.string() ?: ""
                    val respAsTickerStore = Gson().fromJson(
                        responseBodyString,
                        TickerStore::class.java
                    );
                    CoroutineScope(Dispatchers.Main).launch {
                        if (respAsTickerStore != null && respAsTickerStore.getTickers()
                                ?.keys?.size ?: 0 > 0
                        ) {
                            val newTickers = respAsTickerStore.getTickers()
                            TickerStore.getInstance().setTickers(newTickers)
                            sendBroadcast3(AppConfig.getTickerChangedEvent())
                        }
                    }
                } catch (e: Exception) {
                    print(e)
                }
            }
            handler.postDelayed(this, 3000)
        }
    }
}
