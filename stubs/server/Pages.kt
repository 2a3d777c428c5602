// Stand-in for the platform's other hosts the app fetches or shows (connectivity probe, IP-country hook, fast-connect
// pages, ticker poller, legal/stats/chart pages, image CDNs), served under paths of the stand-in server; which code
// names which host is listed in /tmp/team/hosts.md.
package standin.server

import app.crypto.Base64Cipher
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

internal class Pages(private val state: State) {
    val routes = Routes().apply {
        get("/", false) { Reply.html("Online", "The stand-in server is reachable.") }
        get("/hooks/ip_country.php", false) { Reply.json(JsonObject().put("country", state.platform.str("ip_country"))) }
        get("/fastapi/{}", false) { fastConnect(this) }
        get("/hooks/fast_api_completed.php", false) { Reply.html("Connected", "The exchange is connected to your hopper.") }
        get("/chart/mobile_chart.php", false) { chart(this) }
        get("/app/mobile-stats", false) { stats(this) }
        get("/(privacy|terms)", false) { Reply.html(this[0].replaceFirstChar { it.uppercase() }, "Stand-in ${this[0]} page.") }
        get("/en/articles/{}", false) { Reply.html(this[0].substringAfter("-").replace("-", " "), "Stand-in help article.") }
        get("/images/hoppers/(\\d+)\\.jpg", false) { image(this[0]) }
        get("/images/.+", false) { image(null) }
    }.list

    /** The exchange's fast-connect page: links the exchange to the hopper bot_id and goes on to the completion hook. */
    private fun fastConnect(call: Call): Reply {
        val hopper = state.hopper(call.query["bot_id"]) ?: return Reply.html("Fast connect", "Unknown hopper.")
        hopper.obj("_config").put("fast_api_connected", "1").put("exchange", call[0])
        return Reply(302, ByteArray(0), "text/html", "/hooks/fast_api_completed.php")
    }

    private fun chart(call: Call): Reply {
        val market = call.query["market"] ?: ""
        val tick = state.exchange(call.query["exchange"])?.obj("_tickers")?.get(market)?.asJsonObject
        return Reply.html("$market chart", "Last price ${tick?.str("last") ?: "unknown"}, period ${call.query["period"]}")
    }

    /** auth_code is the app's encryption of its access token: each live token is encrypted the same way to compare. */
    private fun stats(call: Call): Reply {
        val session = state.sessions.values.firstOrNull { Base64Cipher.encryptBase64String(it.accessToken, "CIPHER_KEY_PLACEHOLDER") == call.query["auth_code"] }
            ?: return Reply.html("Statistics", "Please sign in again.")
        val hopper = state.hopper(call.query["hopper_id"])?.takeIf { it.str("_owner") == session.userId } ?: return Reply.html("Statistics", "Unknown hopper.")
        return Reply.html("${hopper.str("name")} statistics", "${hopper.arr("_positions").size()} open positions, ${hopper.arr("_trades").size()} trades.")
    }

    /** An uploaded hopper image, else a small placeholder PNG. */
    private fun image(hopperId: String?): Reply {
        state.hopper(hopperId)?.str("_imageData")?.let { return Reply(200, Base64.getMimeDecoder().decode(it), "image/jpeg") }
        return Reply(200, placeholder, "image/png")
    }

    private val placeholder: ByteArray by lazy {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x3a, 0x7b, 0xd5); fillRect(0, 0, 32, 32); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
