package pelmelix

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pelmelix.android.sdk.PelmelixAuth
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.HopperConfig
import unnamed.HopperError
import unnamed.PelmeLixConfig
import unnamed.PelmelixHopper
import unnamed.PelmelixUser
import unnamed.PelmelixV2Currency
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkRequestTest {
    private class Call(val method: String, val path: String, val headers: Map<String, String?>, val body: String)

    private val calls = mutableListOf<Call>()
    private var answer: (Call) -> Pair<Int, String> = { 200 to "{}" }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val call = Call(
                exchange.requestMethod, exchange.requestURI.toString(),
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() },
                exchange.requestBody.readBytes().decodeToString()
            )
            calls.add(call)
            val (status, body) = if (call.path == "/v1/auth/login" || call.path == "/v1/auth/refresh") {
                200 to """{"data":{"access_token":"token-${calls.count { it.path.startsWith("/v1/auth/") }}","refresh_token":"refresh"}}"""
            } else answer(call)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty(HopperAPIEnvironment.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        PelmeLixConfig.configure(app, clientId = "client-1", environment = HopperAPIEnvironment.Production, httpHeaderKey = "x-check", httpHeaderValue = "check-value")
        PelmelixAuth.logout()
        PelmelixAuth.login("demo", "secret", "", "agent", "check", "phone") { _, _ -> }
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun <T> result(call: ((T?, HopperAPIError?) -> Unit) -> Unit): Pair<T?, HopperAPIError?> {
        var outcome: Pair<T?, HopperAPIError?> = null to null
        call { value, error -> outcome = value to error }
        return outcome
    }

    @Test
    fun v1AndV2UrlsHeadersAndBodiesAndParsedModels() {
        answer = { 200 to """{"data":{"id":"5","name":"Bot"}}""" }
        val hopper = result { PelmelixHopper.getHopper(5, it) }.first
        assertEquals("Bot", hopper?.name)
        with(calls.last()) {
            assertEquals("GET /v1/hopper/5", "$method $path")
            assertEquals("token-1", headers["access-token"])
            assertEquals("check-value", headers["x-check"])
            assertEquals("client-1", headers["client-id"])
        }

        answer = { 200 to """[{"id":"1","name":"Bitcoin","ticker":"BTC","isStableCoin":false}]""" }
        val currencies = result { PelmelixV2Currency.getCurrencies(it) }.first
        assertEquals("BTC", currencies?.single()?.ticker)
        with(calls.last()) {
            assertEquals("GET /v2/currencies/list", "$method $path")
            assertEquals("Bearer token-1", headers["authorization"])
            assertEquals("oauth", headers["auth-type"])
        }

        answer = { 200 to """{"data":"saved"}""" }
        assertEquals("saved", result<String> { PelmelixUser.updateMobilePushNotificationPrefs(linkedMapOf("trades" to "1"), it) }.first)
        assertEquals("POST /v1/user/mobilepushnotifications {\"settings\":{\"trades\":\"1\"}}", calls.last().let { "${it.method} ${it.path} ${it.body}" })
    }

    @Test
    fun tokenIsKeptAcrossStartsAndSent() {
        PelmeLixConfig.configure(app, clientId = "client-1", environment = HopperAPIEnvironment.Production, httpHeaderKey = "x-check", httpHeaderValue = "check-value")
        assertTrue(PelmelixAuth.isAuthenticated())
        answer = { 200 to """{"data":[]}""" }
        result { PelmelixHopper.getShortPositions("7", it) }
        assertEquals("token-1", calls.last().headers["access-token"])
    }

    @Test
    fun errorInA2xxBodyIsAnError() {
        answer = { 200 to """{"error":5,"status":400,"message":"Not allowed","code":4002}""" }
        val (data, error) = result { PelmelixHopper.enableHopper("7", it) }
        assertNull(data)
        assertEquals("Not allowed", error?.errMessage)
        assertEquals(4002, error?.code)
        assertEquals(HopperError.UNKOWN_ERROR, error?.error)
    }

    @Test
    fun status402MarksTheDeviceUnauthorized() {
        var broadcasts = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                broadcasts++
            }
        }, IntentFilter("CH_UNAUTHORIZED_DEVICE"))

        answer = { 402 to """{"message":"Unknown device"}""" }
        assertEquals(HopperError.DEVICE_UNAUTHORIZED, result { PelmelixAuth.authDeviceCheck(it) }.second?.error)
        answer = { 200 to """{"error":1,"status":402,"message":"Unknown device"}""" }
        assertEquals("Unknown device", result<String> { PelmelixUser.changeEmail("a@b.c", it) }.second?.errMessage)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, broadcasts)
    }

    @Test
    fun aCallerWhoseSuccessHandlingFailsIsAnsweredOnce() {
        val answers = mutableListOf<HopperAPIError?>()
        val failingCaller: (Any?, HopperAPIError?) -> Unit = { _, e -> answers.add(e); if (e == null) throw IllegalStateException("caller fault") }
        answer = { 200 to """{"data":{"id":"5","name":"Bot"}}""" }
        PelmelixHopper.getHopper(5, failingCaller)
        answer = { if (it.headers["access-token"] == "token-2") 200 to """{"data":{"id":"5","name":"Bot"}}""" else 401 to """{"error":1001,"message":"Invalid token"}""" }
        PelmelixHopper.getHopper(5, failingCaller)
        assertEquals(listOf<HopperAPIError?>(null, null), answers)
    }

    @Test
    fun rejectedTokenIsRefreshedOnceThenRetried() {
        answer = { if (it.headers["access-token"] == "token-2") 200 to """{"data":"changed"}""" else 401 to """{"error":1001,"message":"Invalid token"}""" }
        assertEquals("changed", result<String> { PelmelixUser.changeEmail("a@b.c", it) }.first)
        assertEquals(listOf("/v1/auth/login", "/v1/user/email", "/v1/auth/refresh", "/v1/user/email"), calls.map { it.path })

        answer = { 401 to """{"error":1001,"message":"Invalid token"}""" }
        assertEquals(HopperError.INVALID_ACCESS_TOKEN, result<HopperConfig> { PelmelixHopper.getConfig("7", it) }.second?.error)
        assertEquals(1, calls.drop(4).count { it.path == "/v1/auth/refresh" })
    }
}
