/*
 * Keeps one shared websocket to a ticker feed and republishes its data. selectExchange resolves an
 * exchange alias and, when the name changes, closes the socket and connects again. On open, the
 * listener stops the poller, sets connected, broadcasts CONNECTED and subscribes to that
 * exchange's ticker channel. Each text frame with a non-empty ticker map replaces TickerStore's
 * tickers and broadcasts the change event, while failures retry after a delay. Callers and the
 * listener's callbacks share the exchange, connected and socket fields.
 */
package app.market

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import app.analytics.TickerStore
import app.analytics.WebsocketTicker
import com.mellavel.BaseApplication
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class TickerClient {

    var exchange = ""
    private var socket: WebSocket? = null
    var connected = false

    /**
     * Selecting the current exchange again does nothing. For example, if an alias maps the new
     * name to the one already active, no reconnect happens.
     */
    fun selectExchange(exchange: String) {
        var name = exchange
        val pairsAlias = TickerStore.getInstance().pairAliases
        val alias = pairsAlias[name]
        if (alias != null) {
            name = alias
        }
        if (this.exchange != name) {
            this.exchange = name
            closeSocket()
            connect()
        }
    }

    fun closeSocket() {
        socket?.close(1000, null)
    }

    fun connect() {
        // Each call builds a new client and socket with a 30 s read timeout. The URL comes from a
        // system property when that property is set.
        val request = Request.Builder()
            .url(System.getProperty("pelmelix.ticker.wsUrl") ?: "wss://public-ws.tickerfeed.example/")
            .build()

        socket =
            OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()
                .newWebSocket(request, TickerListener())
    }

    inner class TickerListener() : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            TickerPoller.getInstance().stopPolling()
            connected = true
            broadcast("CONNECTED")
            subscribeTickers(exchange)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {

                val tick = Gson().fromJson(text, WebsocketTicker::class.java)

                // A frame that fails to parse is caught below. An empty map leaves the previous
                // tickers in place.
                if (tick.getTickerMap() != null) {
                    if (tick.getTickerMap()!!.isNotEmpty()) {
                        TickerStore.getInstance().tickers = tick.getTickerMap()!!
                        broadcast(AppConfig.tickerChangedEvent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with the normal closure code 1000 to complete the close
            // handshake.
            webSocket.close(1000, null)
            connected = false
            broadcast("DISCONNECTED")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connected = false
            t.printStackTrace()
            // Only failures trigger a retry; a normal close just reports DISCONNECTED.
            reconnect()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            connected = false
            broadcast("DISCONNECTED")
        }
    }

    fun subscribeTickers(exchange: String) {
        var exchangeForSubscribe = exchange
        // Two exchange names are renamed for the feed before the alias lookup. For example,
        // coinbasepro becomes gdax, which gives the channel tickers-gdax-* unless gdax itself has
        // an alias.
        if(exchangeForSubscribe == "coinbasepro"){
            exchangeForSubscribe = "gdax"
        }else if(exchangeForSubscribe == "binance_us"){
           exchangeForSubscribe = "binanceus"
        }

        val pairsAlias = TickerStore.getInstance().pairAliases
        val alias = pairsAlias[exchangeForSubscribe]
        if (alias != null) {
            exchangeForSubscribe = alias
        }

        TickerPoller.getInstance().exchange = exchangeForSubscribe
        // The poller is given the same exchange and stopped, because the socket now supplies the
        // tickers.
        TickerPoller.getInstance().stopPolling()

        val subscribe =
            "{\"request\": \"subscribe\", \"channelId\": \"tickers-" + exchangeForSubscribe + "-*\", \"options\" : { \"format\":\"legacy\" } }"
        this.socket?.send(subscribe)
    }


    private fun broadcast(broadcastType: String) {
        val intent = Intent(broadcastType)
        // Broadcasts stay inside the app and carry only the action name, with no extras.
        LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(intent)
    }

    fun reconnect() {
        closeSocket()
        // Waits 3000 ms, so a server that stays unreachable is not retried in a tight loop.
        Handler(Looper.getMainLooper()).postDelayed({ connect() }, 3000)
    }

    companion object {
        @JvmField val instance = TickerClient()
        fun getInstance() = instance
    }

}
