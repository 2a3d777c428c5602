package app.analytics

import android.content.Context
import app.crypto.Base64Cipher
import app.crypto2.XorCipher
import com.mellavel.R

class AppConfig {
    companion object {
        var instance:AppConfig = AppConfig()

        /// Key XORed to derive the decryption key of the bitrise value
        val cipherKey = ""

        /// Ticker events
        val tickerChangedEvent: String = "TICKER-CHANGED"

        /// Orderbook events
        val orderbookChangedEvent: String = "ORDERBOOK-CHANGED"

        /// Position count events
        val positionCountFetchedEvent: String = "POSITION_COUNT_FETCHED"

        /// Position changed events
        val positionsChangedEvent: String = "POSITIONS_CHANGED"
        /// Exchange changed events
        val exchangeChangedEvent: String = "EXCHANGE_CHANGED"

        val unauthorizedDeviceEvent: String = "CH_UNAUTHORIZED_DEVICE"

        // Wallet events
        val walletChangedEvent: String = "WALLET_CHANGED"
    }

    @Throws(Exception::class)
    fun decryptBitriseKey(context: Context): String {
        val bitriseKey = context.getString(R.string.bitrise_value_key)
        return Base64Cipher.decrypt(bitriseKey, String(XorCipher.xorWithKey(cipherKey.toByteArray(Charsets.UTF_8), "".toByteArray(Charsets.UTF_8)), Charsets.UTF_8))
    }
    @Throws(Exception::class)
    fun decryptJiraKey(context: Context): String {
        val jiraKey = context.getString(R.string.jira_app_key)
        return Base64Cipher.decrypt(jiraKey, String(byteArrayOf(), Charsets.UTF_8))
    }

    var active = false
}
