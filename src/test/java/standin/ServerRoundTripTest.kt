package standin

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pelmelix.android.sdk.PelmelixAuth
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import standin.server.StandInServer
import unnamed.HopperError
import unnamed.PelmeLixConfig
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import unnamed.PelmelixMarketplace
import unnamed.PelmelixUser
import unnamed.PelmelixV2Exchange

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerRoundTripTest {
    private val server = StandInServer().start()
    private val previousBaseUrl = System.getProperty(HopperAPIEnvironment.BASE_URL_PROPERTY)

    @Before
    fun setUp() {
        System.setProperty(HopperAPIEnvironment.BASE_URL_PROPERTY, server.baseUrl)
        PelmeLixConfig.configure(RuntimeEnvironment.getApplication(), "client", HopperAPIEnvironment.Production, "x-check", "value")
        PelmelixAuth.logout()
    }

    @After
    fun tearDown() {
        server.stop()
        if (previousBaseUrl != null) System.setProperty(HopperAPIEnvironment.BASE_URL_PROPERTY, previousBaseUrl)
    }

    private fun <T> call(block: ((T?, HopperAPIError?) -> Unit) -> Unit): Pair<T?, HopperAPIError?> {
        var outcome: Pair<T?, HopperAPIError?> = null to null
        block { value, error -> outcome = value to error }
        return outcome
    }

    private fun login(user: String, password: String, code: String = "") =
        call<String> { PelmelixAuth.login(user, password, code, "agent", "check", "Test phone (Android)", it) }

    @Test
    fun authAsksFor2faThenTheEmailedDeviceCode() {
        assertEquals(HopperError.UNAUTHORIZED, login("secure", "wrong").second?.error)
        val noCode = login("secure", "secure-password").second
        assertEquals(HopperError.ENDPOINT_FORBIDDEN, noCode?.error)
        assertTrue(noCode!!.errMessage!!.contains("2FA"))
        assertNotNull(login("secure", "secure-password", "135790").first)
        assertEquals(HopperError.DEVICE_UNAUTHORIZED, call<Any> { PelmelixAuth.authDeviceCheck(it) }.second?.error)
        call<Any> { PelmelixAuth.authDeviceWithCode("112233", it) }
        assertNull(call<Any> { PelmelixAuth.authDeviceCheck(it) }.second)
    }

    @Test
    fun newHopperIsListedAndItsSavedConfigReadsBack() {
        login("demo", "demo-password")
        val id = call { PelmelixHopper.createHopper("Night shift", 1, null, null, mapOf("exchange" to "kraken"), it) }.first!!.id!!
        assertTrue(call { PelmelixHopper.getAllHoppers(null, null, null, it) }.first!!.any { it.name == "Night shift" })
        call { PelmelixHopper.updateConfig("$id", mapOf("set_percentage" to "4.5"), it) }
        assertEquals("4.5", call { PelmelixHopper.getConfig("$id", it) }.first?.set_percentage)
    }

    @Test
    fun positionActionsChangeThePositions() {
        login("demo", "demo-password")
        call { PelmelixHopper.holdOnePosition("1", 2, it) }
        call { PelmelixHopper.sellOnePosition("1", 1, true, it) }
        call<Any> { PelmelixHopper.createOrder("1", "buy", 0, "ETH", 3000.0, 0.2, "ETH/USDT", "buy", 0.0, 0.0, 0.0, 0.0, 0.0, it) }
        val positions = call { PelmelixHopper.getAllPositions("1", it) }.first!!
        assertEquals(listOf("2", "3"), positions.map { it.id })
        assertEquals("1", positions.first().hold)
        assertEquals("BTC/USDT", call { PelmelixHopper.getTradeHistory("1", null, 200, it) }.first!!.last().pair)
        assertEquals("600", call { PelmelixHopper.getAllOpenOrders("1", it) }.first!!.last().cost)
    }

    @Test
    fun exchangeDataComesFromTheTickers() {
        login("demo", "demo-password")
        assertEquals("ETH/USDT", call { PelmelixExchange.getTradingPairOfExchange("binance", "eth", "usdt", it) }.first)
        assertEquals(64010.0, call { PelmelixExchange.getPairOrderBookOfExchange("binance", "BTC%2FUSDT", 5, it) }.first!!.asks!!.first().first(), 0.0)
        assertTrue(call { PelmelixV2Exchange.getAllExchanges(it) }.first!!.map { it.key }.containsAll(listOf("binance", "kraken", "coinbasepro")))
    }

    @Test
    fun postedReviewIsListed() {
        login("demo", "demo-password")
        call { PelmelixMarketplace.postSignalReview(2, "", "Fast entries", 5, it) }
        val signal = call { PelmelixMarketplace.getSignal(2, it) }.first!!
        assertEquals("Fast entries", signal.reviews!!.data!!.single().review)
        assertEquals("5", signal.rating)
    }

    @Test
    fun profileSavesAndADeletedAccountCannotLogIn() {
        login("demo", "demo-password")
        call { PelmelixUser.updateUserProfile("Demo Two", null, null, "Utrecht", null, "NL", null, null, null, null, it) }
        assertEquals("Utrecht", call { PelmelixUser.getUserProfile(it) }.first?.city)
        call<Any> { PelmelixUser.deleteUser(it) }
        assertEquals(HopperError.UNAUTHORIZED, login("demo", "demo-password").second?.error)
    }
}
