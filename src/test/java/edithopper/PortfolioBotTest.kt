package edithopper

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.portfolio_bot_config.basic_settings_screen.PortfolioBotBasicSettingsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.buy_settings.PortfolioBotBuySettingsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.coins_amounts.PortfolioBotCoinsAndAmountsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.menu_screen.PortfolioBotMenuScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.notifications.PortfolioBotNotificationsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.sell_settings.PortfolioBotSellSettingsScreen
import edithopper.EditHopperRun.enterNumber
import edithopper.EditHopperRun.settled
import edithopper.EditHopperRun.string
import edithopper.EditHopperRun.tapRow
import edithopper.EditHopperRun.toggle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** A portfolio bot: the dashboard's config button opens its menu. */
@RunWith(RobolectricTestRunner::class)
class PortfolioBotTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    /** The seed's portfolio bot, picked in the top menu. */
    private fun <T : Activity> open(card: Int, type: Class<T>): T {
        val menu = EditHopperRun.configFromDashboard(PortfolioBotMenuScreen::class.java, "Index Bot")
        EditHopperRun.row(menu.findViewById(R.id.portfolioBotMenuRecyclerView), card).performClick()
        return settled(AppRun.reach(menu, type))
    }

    private fun Activity.list(id: Int): RecyclerView = findViewById(id)

    private fun saved() = EditHopperRun.serverConfig("5")

    @Test
    fun rebalanceOnPercentageSaved() {
        val screen = open(0, PortfolioBotBasicSettingsScreen::class.java)
        toggle(screen.list(R.id.portfolioBotBasicSettingsRecyclerView), string(R.string.rebalance_on_perc))
        AppRun.click(screen, R.id.portfolioBotBasicSettingsSaveButton)
        AppRun.waitUntil { saved().rebalance_on_percentage == "1" }
    }

    @Test
    fun buyMaxOpenTimeSaved() {
        val screen = open(2, PortfolioBotBuySettingsScreen::class.java)
        tapRow(screen.list(R.id.portfolioBotBuySettingsRecyclerView), string(R.string.max_time_buy))
        enterNumber("45")
        AppRun.click(screen, R.id.portfolioBotBuySettingsSaveButton)
        AppRun.waitUntil { saved().max_open_time_buy == "45" }
    }

    @Test
    fun sellMaxOpenTimeSaved() {
        val screen = open(3, PortfolioBotSellSettingsScreen::class.java)
        tapRow(screen.list(R.id.portfolioBotVelvoNexRecyclerView), string(R.string.max_open_time_sell))
        enterNumber("90")
        AppRun.click(screen, R.id.portfolioBotVelvoNexSaveButton)
        AppRun.waitUntil { saved().max_open_time == "90" }
    }

    /** The coins screen builds its rows twice (created, then resumed): both builds are let finish before typing. */
    private fun coins() = open(4, PortfolioBotCoinsAndAmountsScreen::class.java).also { AppRun.settle(1_000) }

    private fun percentage(screen: Activity, coin: String, value: String) {
        EditHopperRun.row(screen.list(R.id.portfolioBotCoinsAndAmountsRecyclerView), coin).findViewById<EditText>(R.id.percentageValue).setText(value)
        AppRun.idle()
    }

    @Test
    fun allocationSaved() {
        val screen = coins()
        percentage(screen, "BTC", "60")
        percentage(screen, "ETH", "40")
        AppRun.click(screen, R.id.portfolioBotCoinsAndAmountsSaveButton)
        AppRun.waitUntil { saved().portfolio?.get("BTC") == "60.0" }
        assertEquals("40.0", saved().portfolio?.get("ETH"))
    }

    @Test
    fun allocationOverHundredIsRefused() {
        val screen = coins()
        percentage(screen, "BTC", "70")
        percentage(screen, "ETH", "40")
        AppRun.click(screen, R.id.portfolioBotCoinsAndAmountsSaveButton)
        EditHopperRun.waitFor("Percentage can't be >100%")
        assertEquals(null, saved().portfolio)
    }

    @Test
    fun portfolioSummaryEmailSaved() {
        val screen = open(5, PortfolioBotNotificationsScreen::class.java)
        AppRun.waitUntil { screen.findViewById<View>(R.id.portfolioRenroTroSaveButton).isEnabled }
        toggle(screen.list(R.id.portfolioRenroTroRecyclerView), string(R.string.portfolio_summary_rebalance))
        AppRun.click(screen, R.id.portfolioRenroTroSaveButton)
        AppRun.waitUntil { saved().send_portfolio_summary_email == "1" }
    }
}
