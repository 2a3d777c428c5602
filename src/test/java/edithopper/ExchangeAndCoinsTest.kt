package edithopper

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.PositionsEditHopperCoinsAndAmountsActivity
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.allowed_coins.activity.EditHopperCoinsAndAmountsAllowedCoinsActivity
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.base_currency.activity.EditHopperCoinsAndAmountsBaseCurrencyActivity
import com.mellavel.screens.edit_hopper.base_config.exchange_settings.PositionsEditHopperChooseExchangeActivity
import com.mellavel.screens.edit_hopper.base_config.exchange_settings.PositionsEditHopperExhangeSettingsActivity
import com.mellavel.screens.tutorial.onboarding.fast_connect_webview.FastConnectActivity
import config.HopperConfigStore
import edithopper.EditHopperRun.editor
import edithopper.EditHopperRun.settled
import edithopper.EditHopperRun.string
import edithopper.EditHopperRun.tapRow
import edithopper.EditHopperRun.toggle
import edithopper.EditHopperRun.touchRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** Exchange settings (grid card 2) and coins and amounts (card 6) with their sub-screens. */
@RunWith(RobolectricTestRunner::class)
class ExchangeAndCoinsTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @After fun defaultSeed() = EditHopperRun.defaultSeed()

    private fun exchangeSettings() = editor(2, PositionsEditHopperExhangeSettingsActivity::class.java)

    private fun PositionsEditHopperExhangeSettingsActivity.rows(): RecyclerView = findViewById(R.id.exchangeSettingsRecyclerView)

    private fun saveExchangeSettings(screen: PositionsEditHopperExhangeSettingsActivity) {
        AppRun.click(screen, R.id.exchangeSettingsSaveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
    }

    @Test
    fun paperTradingIsSaved() {
        val screen = exchangeSettings()
        toggle(screen.rows(), string(R.string.paper_trading))
        saveExchangeSettings(screen)
        assertEquals("1", EditHopperRun.serverConfig("1").paper_trading)
    }

    @Test
    fun fastConnectHandsTheExchangeHookToTheConnectPage() {
        val screen = exchangeSettings()
        EditHopperRun.row(screen.rows(), "${string(R.string.connect_to)} Binance").findViewById<View>(R.id.regularButton).performClick()
        AppRun.reach(screen, FastConnectActivity::class.java)
        assertEquals("/fastapi/binance", HopperConfigStore.instance.fastApiToken)
    }

    @Test
    fun fastConnectDisconnects() {
        EditHopperRun.seedHopper { getAsJsonObject("_config").addProperty("fast_api_connected", "1") }
        val screen = exchangeSettings()
        EditHopperRun.row(screen.rows(), "${string(R.string.disconnect_from)} Binance").findViewById<View>(R.id.regularButton).performClick()
        AppRun.waitUntil { EditHopperRun.serverConfig("1").fast_api_connected == "0" }
    }

    @Test
    fun anotherExchangeIsChosenAndSaved() {
        val screen = exchangeSettings()
        tapRow(screen.rows(), string(R.string.exchange))
        val choose = settled(AppRun.reach(screen, PositionsEditHopperChooseExchangeActivity::class.java))
        tapRow(choose.findViewById(R.id.prideNexChooseExchangeRecyclerView), "Kraken")
        AppRun.click(choose, R.id.prideNexChooseExchangeSaveButton)
        EditHopperRun.settled(screen)
        saveExchangeSettings(screen)
        assertEquals("kraken", EditHopperRun.serverConfig("1").exchange)
    }

    private fun coinsAndAmounts() = editor(6, PositionsEditHopperCoinsAndAmountsActivity::class.java)

    @Test
    fun allowedCoinUnticked() {
        val coins = coinsAndAmounts()
        tapRow(coins.findViewById(R.id.prideNexCoinsAndAmountsRecyclerView), string(R.string.allowed_coins))
        val screen = settled(AppRun.reach(coins, EditHopperCoinsAndAmountsAllowedCoinsActivity::class.java))
        touchRow(screen.findViewById(R.id.prideNexCoinsAndAmountsAllowedCoinsRecyclerView), "ADA")
        AppRun.click(screen, R.id.prideNexCoinsAndAmountsAllowedCoinsSaveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
        assertEquals(listOf("BTC", "ETH", "SOL"), EditHopperRun.serverConfig("1").allowed_coins)
    }

    @Test
    fun quoteCurrencyChosen() {
        val coins = coinsAndAmounts()
        tapRow(coins.findViewById(R.id.prideNexCoinsAndAmountsRecyclerView), string(R.string.quote_currency))
        val screen = settled(AppRun.reach(coins, EditHopperCoinsAndAmountsBaseCurrencyActivity::class.java))
        touchRow(screen.findViewById(R.id.prideNexCoinsAndAmountsBaseCurrencyRecyclerView), "BTC")
        AppRun.click(screen, R.id.prideNexCoinsAndAmountsBaseCurrencySaveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
        assertEquals("BTC", EditHopperRun.serverConfig("1").collect_currency)
    }
}
