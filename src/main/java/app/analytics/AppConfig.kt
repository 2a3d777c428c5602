/*
 * Holds a shared AppConfig instance, the event-name strings for ticker, orderbook, position,
 * exchange, device and wallet changes, and two methods that read a string resource and pass it to
 * Base64Cipher.decrypt with a key string. The getter functions return the same strings as the
 * matching @JvmField fields. The active flag is per-instance state with plain accessors.
 */
package app.analytics

import android.content.Context
import app.crypto.Base64Cipher
import app.crypto2.XorCipher
import com.mellavel.R

class AppConfig {
    companion object {
        @JvmField var instance:AppConfig = AppConfig()
        /**
         * Both getInstance and init return the existing instance; init creates nothing new.
         */
        fun getInstance() = instance
        fun init() = instance

        /// Key XORed to derive the decryption key of the bitrise value
        val cipherKey = ""

        /// Ticker events
        @JvmField val tickerChangedEvent: String = "TICKER-CHANGED"

        /// Orderbook events
        @JvmField val orderbookChangedEvent: String = "ORDERBOOK-CHANGED"

        /// Position count events
        val positionCountFetchedEvent: String = "POSITION_COUNT_FETCHED"

        /// Position changed events
        @JvmField val positionsChangedEvent: String = "POSITIONS_CHANGED"
        /// Exchange changed events
        @JvmField val exchangeChangedEvent: String = "EXCHANGE_CHANGED"

        val unauthorizedDeviceEvent: String = "CH_UNAUTHORIZED_DEVICE"

        // Wallet events
        @JvmField val walletChangedEvent: String = "WALLET_CHANGED"

        fun getTickerChangedEvent() = tickerChangedEvent
        fun getOrderbookChangedEvent() = orderbookChangedEvent
        fun getPositionsChangedEvent() = positionsChangedEvent
        fun getExchangeChangedEvent() = exchangeChangedEvent
        fun getWalletChangedEvent() = walletChangedEvent
    }

    @Throws(Exception::class)
    fun decryptBitriseKey(context: Context): String {
        val bitriseKey = context.getString(R.string.bitrise_value_key)
        // The key argument comes from XorCipher.xorWithKey over two UTF-8 byte arrays, turned back
        // into a String before decrypt.
        return Base64Cipher.decrypt(bitriseKey, String(XorCipher.xorWithKey(cipherKey.toByteArray(Charsets.UTF_8), "".toByteArray(Charsets.UTF_8)), Charsets.UTF_8))
    }
    @Throws(Exception::class)
    fun decryptJiraKey(context: Context): String {
        val jiraKey = context.getString(R.string.jira_app_key)
        // Unlike decryptBitriseKey, the key is built directly from a byte array, with no XorCipher
        // step.
        return Base64Cipher.decrypt(jiraKey, String(byteArrayOf(), Charsets.UTF_8))
    }

    /**
     * Per-instance flag, so assigning a new instance resets active to false for later readers.
     */
    @JvmField var active = false
    fun isActive() = active
    fun setActive(value: Boolean) { active = value }
}
