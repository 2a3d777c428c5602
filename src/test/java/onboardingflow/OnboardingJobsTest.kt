package onboardingflow

import android.widget.EditText
import app.analytics.HopperSession
import com.mellavel.screens.tutorial.onboarding.fast_connect_webview.FastConnectActivity
import org.robolectric.Shadows.shadowOf
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.tutorial.onboarding.choose_exchange.info_screen.OnboardingConnectToExchangeInformationScreen
import app.botconfig.TradingBotConfig
import maintab.MainTabs.PaidStore
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesBackend
import com.mellavel.screens.tutorial.onboarding.general_information.select_country.screen.OnboardingSelectCountryScreen
import maintab.MainTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Before
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class OnboardingJobsTest {

    @Test
    fun skipCreatesAPaperHopper() {
        val welcome = Onboarding.welcome()
        AppRun.click(welcome, R.id.onboardingWelcomeSkipButton)
        MainTabs.tap(R.id.onboardingSkipSkipButton)
        AppRun.reach(welcome, TabBarMainActivity::class.java)
        assertEquals(1, AppRun.server.state.hoppers.count { it.asJsonObject.get("_owner")?.asString == Onboarding.userId })
    }

    @Test
    fun generalInformationIsSaved() {
        val screen = Onboarding.start()
        Onboarding.page(screen, 0)
        AppRun.waitUntil { screen.findViewById<android.widget.TextView>(R.id.generalInformationScreenCountryOfOriginText).text.isNotEmpty() }
        val next = screen.findViewById<android.view.View>(R.id.generalInformationScreenNextButton)
        AppRun.type(screen, R.id.generalInformationScreenUserNameEditText, "")
        AppRun.waitUntil { !next.isEnabled }
        AppRun.type(screen, R.id.generalInformationScreenUserNameEditText, "Starter One")
        AppRun.click(screen, R.id.generalInformationScreenCountryOfOriginButton)
        val picker = AppRun.follow(screen) as OnboardingSelectCountryScreen
        AppRun.type(picker, R.id.onboardingSelectCountrySearchBar, "Germany")
        Onboarding.touchRow(R.id.onboardingSelectCountryRecyclerView, 0)
        AppRun.waitUntil { picker.isFinishing }
        AppRun.click(screen, R.id.generalInformationScreenNextButton)
        Onboarding.page(screen, 1)
        val user = AppRun.server.state.userByLogin(Onboarding.user)!!
        AppRun.waitUntil { user.get("name")?.asString == "Starter One" }
        assertEquals("DE", user.get("countryNationality")?.asString)
    }

    @Before
    @After
    fun unpaidStore() {
        Purchases.backend = PurchasesBackend()
    }

    @Test
    fun exchangeIsChosenWithItsSignUpLinks() {
        val screen = Onboarding.start()
        Onboarding.generalInfo(screen)
        AppRun.click(screen, R.id.onboardingConnectToExchangeNextButton)
        val info = AppRun.follow(screen) as OnboardingConnectToExchangeInformationScreen
        MainTabs.waitFor("Sign up at")
        info.finish()
        Onboarding.tapText("Binance")
        Onboarding.page(screen, 2)
        assertEquals("Binance", TradingBotConfig.instance.exchange?.name)
        assertEquals("203.0.113.10 203.0.113.11", TradingBotConfig.instance.filterText)
    }

    @Test
    fun simulatedFundsInAQuoteCurrency() {
        val screen = Onboarding.start()
        Onboarding.generalInfo(screen)
        Onboarding.paperExchange(screen, "Binance", "USDT")
        assertEquals("paper", TradingBotConfig.instance.tradingMode)
        assertEquals("USDT", TradingBotConfig.instance.quoteCurrency)
    }

    /**
     * Job 14 on a phone screen: with real funds, the API key and the secret are typed into their own fields,
     * which show on screen together with the Test button; a key alone is refused, key and secret reach the key test,
     * each under its own name also when Real funds is tapped again after typing.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun apiKeyAndSecretAreTestedAsTypedOnAPhone() {
        val screen = Onboarding.start()
        Onboarding.generalInfo(screen)
        Onboarding.tapText("Binance")
        Onboarding.page(screen, 2)
        val list = R.id.onboardingExchangeConfigurationRecyclerView
        Onboarding.row(list, 1).findViewById<android.view.View>(R.id.onboardingExchangeConfigurationFilterCellRealFundsButton).performClick()
        AppRun.idle()
        assertEquals("real", TradingBotConfig.instance.tradingMode)

        fun field(position: Int) = Onboarding.row(list, position).findViewById<EditText>(R.id.welvoRiaApiCellApiKeyEditText)
        fun testButton() = Onboarding.row(list, 7).findViewById<android.view.View>(R.id.regularButton)
        assertEquals("API Key", field(4).hint.toString())
        assertEquals("API Secret", field(5).hint.toString())
        testButton()
        val recycler = Onboarding.list(list)
        for (position in listOf(4, 5, 7)) {
            val row = recycler.findViewHolderForAdapterPosition(position)?.itemView
            assertTrue("row $position is on screen with the Test button", row != null && row.isShown && row.top >= 0 && row.bottom <= recycler.height)
        }

        field(4).setText("key-AAA")
        AppRun.idle()
        testButton().performClick()
        MainTabs.waitFor("Invalid API keys: api_secret missing")
        assertEquals(2, screen.viewPager.currentItem)
        assertEquals("key-AAA", TradingBotConfig.instance.settingsMap["api_key"]?.toString())
        assertTrue(TradingBotConfig.instance.settingsMap["api_secret"]?.toString().isNullOrEmpty())
        MainTabs.tap(R.id.pelmelixMainAlertButton)

        field(5).requestFocus()
        field(5).setText("secret-BBB")
        AppRun.idle()
        Onboarding.row(list, 1).findViewById<android.view.View>(R.id.onboardingExchangeConfigurationFilterCellRealFundsButton).performClick()
        AppRun.idle()
        assertEquals("key-AAA", field(4).text.toString())
        testButton().performClick()
        Onboarding.page(screen, 3)
        assertEquals("key-AAA", TradingBotConfig.instance.settingsMap["api_key"]?.toString())
        assertEquals("secret-BBB", TradingBotConfig.instance.settingsMap["api_secret"]?.toString())
    }

    /** Fast connect: the exchange's page links the new hopper; back on page 2 its quote currency shows the account's balance and leads on. */
    @Test
    fun fastConnectedFundsListTheQuoteCurrencyWithItsBalanceAndGoOn() {
        val screen = Onboarding.start(trial = true)
        Onboarding.generalInfo(screen)
        Onboarding.tapText("Binance")
        Onboarding.page(screen, 2)
        Onboarding.row(R.id.onboardingExchangeConfigurationRecyclerView, 2).findViewById<android.view.View>(R.id.regularButton).performClick()
        val connect = AppRun.reach(screen, FastConnectActivity::class.java)
        AppRun.controllers[screen]!!.pause().stop()
        val hopper = AppRun.server.state.hopper(HopperSession.instance.hopper!!.id)!!
        assertEquals(Onboarding.userId, hopper.get("_owner").asString)
        val webView = connect.findViewById<android.webkit.WebView>(R.id.fastConnectWebView)
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith(AppRun.server.baseUrl + "/fastapi/binance?bot_id=" + hopper.get("id").asString))

        // The Binance account that the page links holds 250.5 USDT.
        hopper.add("_wallet", com.google.gson.JsonObject().apply { addProperty("USDT", "250.5") })
        val page = java.net.URL(url).openConnection().apply { getInputStream().close() }.url.toString()
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"$page\"")
        AppRun.waitUntil { connect.isFinishing }
        assertEquals("1", hopper.getAsJsonObject("_config").get("fast_api_connected").asString)
        AppRun.controllers[screen]!!.restart().resume()

        MainTabs.waitFor("250.5")
        assertEquals(2, screen.viewPager.currentItem)
        Onboarding.tapText("USDT")
        Onboarding.page(screen, 3)
        assertEquals("real", TradingBotConfig.instance.tradingMode)
        assertEquals("USDT", TradingBotConfig.instance.quoteCurrency)
    }

    @Test
    fun botTypeLeadsToItsSettings() {
        val screen = Onboarding.start()
        Onboarding.generalInfo(screen)
        Onboarding.paperExchange(screen, "Binance", "USDT")
        Onboarding.tapText(screen.getString(R.string.follow_signals))
        Onboarding.page(screen, 4)
        assertEquals("Trading signals", TradingBotConfig.instance.botName)
        AppRun.waitUntil { screen.findViewById<android.view.View>(R.id.onboardingFollowSignalsRecyclerView)?.isShown == true }
    }

    /** A signal that trades two coins reaches the summary, which selects both coins for the hopper. */
    @Test
    fun signalWithTwoCoinsReachesTheSummary() {
        val screen = Onboarding.start()
        AppRun.server.state.platform.getAsJsonArray("signalsV2")[1].asJsonObject.add("availableCoins", com.google.gson.JsonArray().apply { add("BTC"); add("ETH") })
        Onboarding.generalInfo(screen)
        Onboarding.paperExchange(screen, "Binance", "USDT")
        Onboarding.tapText(screen.getString(R.string.follow_signals))
        Onboarding.page(screen, 4)
        Onboarding.row(R.id.onboardingFollowSignalsRecyclerView, 1).findViewById<android.view.View>(R.id.onboardingFollowSignalsCellSelectButton).performClick()
        AppRun.click(screen, R.id.onboardingFollowSignalsScreenNextButton)
        Onboarding.page(screen, 5)
        AppRun.click(screen, R.id.onboardingSkipButton)
        Onboarding.page(screen, 6)
        MainTabs.waitFor("Altcoin Scout")
        assertEquals(listOf("BTC", "ETH"), TradingBotConfig.instance.selectedSymbols)
    }

    @Test
    fun trialUserCopiesABot() {
        val screen = Onboarding.start(trial = true)
        Onboarding.generalInfo(screen)
        Onboarding.paperExchange(screen, "Binance", "USDT")
        Onboarding.tapText(screen.getString(R.string.copy_bot))
        Onboarding.page(screen, 4)
        Onboarding.row(R.id.onboardingWelvoRiaRecyclerView, 2).findViewById<android.view.View>(R.id.dallaBexMainCellContinueButton).performClick()
        Onboarding.page(screen, 6)
        assertTrue(AppRun.server.state.hoppers.any { it.asJsonObject.get("_owner")?.asString == Onboarding.userId })
    }

    @Test
    fun portfolioBotIsPickedBeforeThePlansAndCreatedAsOne() {
        val screen = Onboarding.start()
        Onboarding.generalInfo(screen)
        Onboarding.paperExchange(screen, "Binance", "USDT")
        Onboarding.tapText(screen.getString(R.string.portfolio_bot))
        Onboarding.page(screen, 4)
        Onboarding.row(R.id.onboardingPortfolioBotRecyclerView, 1).findViewById<android.view.View>(R.id.portfolioBotMainCellSelectButton).performClick()
        Onboarding.page(screen, 5)
        assertTrue(TradingBotConfig.instance.portfolioBot != null)
        AppRun.click(screen, R.id.onboardingSkipButton)
        Onboarding.page(screen, 6)
        AppRun.click(screen, R.id.onboardingSummaryScreenNextButton)
        AppRun.reach(screen, TabBarMainActivity::class.java)
        assertTrue(AppRun.server.state.hoppersOf(AppRun.server.state.user(Onboarding.userId)!!).any { it.get("botType")?.asString == "INDEX_FUND_HOPPER" })
    }

    @Test
    fun highRiskTradingBotIsPaidForThenStartsTrading() {
        Purchases.backend = PaidStore()
        val screen = Onboarding.tradingBotSetup(risk = 4)
        assertEquals("high", TradingBotConfig.instance.riskLevel)
        Onboarding.row(R.id.onboardingSubscriptionRecyclerView, 1).findViewById<android.view.View>(R.id.onboardingExplorerOnlySubscriptionCellBuyButton).performClick()
        Onboarding.page(screen, 6)
        MainTabs.waitFor("MACD momentum")
        AppRun.click(screen, R.id.onboardingSummaryScreenNextButton)
        AppRun.reach(screen, TabBarMainActivity::class.java)
        assertTrue(AppRun.server.state.hoppers.any { it.asJsonObject.get("_owner")?.asString == Onboarding.userId })
        assertEquals("Explorer", AppRun.server.state.user(Onboarding.userId)!!.getAsJsonArray("_subscriptions").last().asJsonObject.get("planName").asString)
    }

    @Test
    fun unpaidSubscriptionStaysOnThePlans() {
        val screen = Onboarding.tradingBotSetup()
        Onboarding.row(R.id.onboardingSubscriptionRecyclerView, 1).findViewById<android.view.View>(R.id.onboardingExplorerOnlySubscriptionCellBuyButton).performClick()
        AppRun.settle(2_000)
        assertEquals(5, screen.viewPager.currentItem)
        assertEquals(0, AppRun.server.state.user(Onboarding.userId)!!.getAsJsonArray("_subscriptions")?.size() ?: 0)
    }

}
