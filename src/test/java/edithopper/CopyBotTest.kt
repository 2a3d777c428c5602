package edithopper

import android.view.View
import android.widget.Switch
import com.google.gson.JsonObject
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_config_screen.CopyHopperCopyBotConfigScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_config_screen.hopper_name.CopyBotConfigHopperNameScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_notifications.CopyHopperBotNotificationsScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.buy_settings.CopyHopperBuySettingsActivity
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.screens.select_hopper_screen.screen.CopyHopperSelectHopperScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.menu_screen.CopyHopperMenuScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.sell_settings.CopyHopperSellSettingsActivity
import edithopper.EditHopperRun.settled
import edithopper.EditHopperRun.string
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** A copy bot: the dashboard's config button opens its menu. */
@RunWith(RobolectricTestRunner::class)
class CopyBotTest {
    private val copyBot = "4"

    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @After fun defaultSeed() = EditHopperRun.defaultSeed()

    /** The seed's copy bot, picked in the top menu; [change] gives it another state where a case needs one. */
    private fun <T : android.app.Activity> open(item: Int, type: Class<T>, change: (JsonObject.() -> Unit)? = null): T {
        if (change != null) EditHopperRun.seed { getAsJsonArray("hoppers").map { it.asJsonObject }.first { it.get("id").asString == copyBot }.change() }
        val menu = EditHopperRun.configFromDashboard(CopyHopperMenuScreen::class.java, "Copy Bot")
        EditHopperRun.touchRow(menu.findViewById(R.id.welvoRiaMenuRecyclerView), item)
        return settled(AppRun.reach(menu, type))
    }

    private fun botConfigRow(position: Int, change: (JsonObject.() -> Unit)? = null): View =
        EditHopperRun.row(open(0, CopyHopperCopyBotConfigScreen::class.java, change).findViewById(R.id.dallaBexConfigRecyclerView), position)

    private fun saved() = EditHopperRun.serverConfig(copyBot)

    @Test
    fun renamed() {
        TradingSettings.getInstance().tickerFilter = "Other Bot"
        val row = botConfigRow(0)
        row.performClick()
        val screen = settled(AppRun.reach(row.context as android.app.Activity, CopyBotConfigHopperNameScreen::class.java))
        assertEquals("Copy Bot", screen.hopperNameEditText.text.toString())
        AppRun.type(screen, R.id.welvoRiaDallaBexConfigHopperNameEditText, "Copy Cat")
        AppRun.click(screen, R.id.welvoRiaDallaBexConfigHopperNameSaveButton)
        AppRun.waitUntil { AppRun.server.state.hopper(copyBot)!!.get("name").asString == "Copy Cat" }
    }

    @Test
    fun autoSyncSwitchedOn() {
        botConfigRow(1).findViewById<Switch>(R.id.dallaBexConfigSwitchCellSwitch).performClick()
        AppRun.waitUntil { saved().autosync == "1" }
    }

    @Test
    fun botSwitchedOnOrOff() {
        val switch = botConfigRow(2).findViewById<Switch>(R.id.dallaBexConfigSwitchCellSwitch)
        switch.performClick()
        val expected = if (switch.isChecked) 1 else 0
        AppRun.waitUntil { AppRun.server.state.hopper(copyBot)!!.get("enabled").asInt == expected }
    }

    @Test
    fun enablingWithoutExchangeKeysIsRefused() {
        botConfigRow(2) {
            addProperty("enabled", 0)
            getAsJsonObject("_config").remove("api_key")
        }.findViewById<Switch>(R.id.dallaBexConfigSwitchCellSwitch).performClick()
        EditHopperRun.waitFor(string(R.string.changed_couldnt_saved))
        assertEquals(0, AppRun.server.state.hopper(copyBot)!!.get("enabled").asInt)
    }

    @Test
    fun stoppedWithoutSellingAfterConfirm() {
        botConfigRow(3).findViewById<View>(R.id.dallaBexConfigSellStopCellStopSellingButton).performClick()
        EditHopperRun.pressDialog(R.id.pelmelixQuestionAlertPositiveButton)
        AppRun.waitUntil { AppRun.server.state.hopper(copyBot)!!.get("enabled").asInt == 0 }
    }

    private fun exchangeRows(screen: CopyHopperExchangeScreen): RecyclerView = screen.findViewById(R.id.welvoRiaExchangeRecyclerView)

    @Test
    fun demoModeSaved() {
        val screen = open(1, CopyHopperExchangeScreen::class.java)
        EditHopperRun.row(exchangeRows(screen), 0).findViewById<Switch>(R.id.welvoRiaExchangeSwitchCellSwitch).performClick()
        AppRun.click(screen, R.id.welvoRiaExchangeSaveButton)
        AppRun.waitUntil { saved().paper_trading == "1" }
    }

    @Test
    fun nothingTypedSendsNothing() {
        val screen = open(1, CopyHopperExchangeScreen::class.java) {
            getAsJsonObject("_config").apply { remove("api_key"); remove("api_secret") }
        }
        AppRun.click(screen, R.id.welvoRiaExchangeSaveButton)
        EditHopperRun.waitFor(string(R.string.no_value_changed))
    }

    @Test
    fun keysLoadedFromAnotherHopper() {
        val screen = open(1, CopyHopperExchangeScreen::class.java)
        EditHopperRun.row(exchangeRows(screen), string(R.string.load_from_bot)).findViewById<View>(R.id.welvoRiaExchangeSelectionCellBackgroundView).performClick()
        val hoppers = settled(AppRun.reach(screen, CopyHopperSelectHopperScreen::class.java))
        EditHopperRun.touchRow(hoppers.findViewById(R.id.welvoRiaCyvaToRecyclerView), "Momentum Bot")
        EditHopperRun.returnTo(screen)
        AppRun.click(screen, R.id.welvoRiaExchangeSaveButton)
        AppRun.waitUntil { AppRun.server.state.hopper(copyBot)!!.getAsJsonObject("_config").get("load_api_from")?.asString == "1" }
    }

    @Test
    fun buySettingsSaved() {
        val screen = open(2, CopyHopperBuySettingsActivity::class.java)
        AppRun.type(screen, R.id.welvoRiaBuySettingsActivityFourthTitleEditText, "30")
        AppRun.click(screen, R.id.welvoRiaBuySettingsActivitySaveButton)
        AppRun.waitUntil { saved().max_open_time_buy == "30" }
    }

    @Test
    fun sellSettingsSaved() {
        val screen = open(3, CopyHopperSellSettingsActivity::class.java)
        AppRun.type(screen, R.id.welvoRiaVelvoNexActivityFourthTitleEditText, "120")
        AppRun.click(screen, R.id.welvoRiaVelvoNexActivitySaveButton)
        AppRun.waitUntil { saved().max_open_time == "120" }
    }

    @Test
    fun tradeEmailsSaved() {
        val screen = open(4, CopyHopperBotNotificationsScreen::class.java)
        EditHopperRun.row(screen.findViewById(R.id.welvoRiaRenroTroRecyclerView), 1).findViewById<Switch>(R.id.renroTroSwitchCellSwitch).performClick()
        AppRun.click(screen, R.id.welvoRiaRenroTroSaveButton)
        AppRun.waitUntil { saved().send_trade_email == "1" }
    }
}
