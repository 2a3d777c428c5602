package edithopper

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.auto_close.PositionsEditHopperAutoCloseActivity
import com.mellavel.screens.edit_hopper.base_config.buy_settings.PositionsEditHopperBuySettingsActivity
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.PositionsEditHopperCoinsAndAmountsActivity
import com.mellavel.screens.edit_hopper.base_config.notifications.PositionEditHopperNotificationActivity
import com.mellavel.screens.edit_hopper.base_config.sellStrategy.PositionsEditHopperSellStrategy
import com.mellavel.screens.edit_hopper.base_config.sell_settings.PositionsEditHopperSellSettingsActivity
import com.mellavel.screens.edit_hopper.base_config.shorting_settings.PositionsEditHopperShortingSettingsActivity
import com.mellavel.screens.edit_hopper.base_config.stop_loss.PositionsEditHopperStopLossActivity
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_buy.PositionsEditHopperTrailingStopBuyActivity
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_loss.PositionsEditHopperTrailingStopLossActivity
import edithopper.EditHopperRun.editor
import edithopper.EditHopperRun.enterNumber
import edithopper.EditHopperRun.string
import edithopper.EditHopperRun.tapRow
import edithopper.EditHopperRun.toggle
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** Each base-config editor opened from the grid (main tabs → config → base config), edited, saved, read back. */
@RunWith(RobolectricTestRunner::class)
class BaseConfigEditorsTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @After fun defaultSeed() = EditHopperRun.defaultSeed()

    private fun Activity.list(id: Int): RecyclerView = findViewById(id)

    private fun save(screen: Activity, id: Int) {
        AppRun.click(screen, id)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
    }

    private fun saved() = EditHopperRun.serverConfig("1")

    @Test
    fun notificationsSaveTheHopperEmails() {
        val screen = editor(3, PositionEditHopperNotificationActivity::class.java)
        toggle(screen.list(R.id.prideNexNotificationsRecyclerView), string(R.string.trade))
        save(screen, R.id.prideNexNotificationsSaveButton)
        assertEquals("1", saved().send_trade_email)
    }

    @Test
    fun buySettingsSaveOnlyOnePerCoin() {
        val screen = editor(5, PositionsEditHopperBuySettingsActivity::class.java)
        toggle(screen.list(R.id.prideNexBuySettingsRecyclerView), "Only One Per Coin")
        save(screen, R.id.prideNexBuySettingsSaveButton)
        assertEquals("0", saved().one_open_order)
    }

    @Test
    fun coinsAndAmountsSaveTheBuyPercentage() {
        val screen = editor(6, PositionsEditHopperCoinsAndAmountsActivity::class.java)
        tapRow(screen.list(R.id.prideNexCoinsAndAmountsRecyclerView), string(R.string.perc_buy_amount))
        enterNumber("15")
        save(screen, R.id.prideNexCoinsAndAmountsSaveButton)
        assertEquals("15", saved().perc_buy_amount)
    }

    @Test
    fun trailingStopBuySavesTheSwitch() {
        val screen = editor(8, PositionsEditHopperTrailingStopBuyActivity::class.java)
        toggle(screen.list(R.id.prideNexTrailingStopBuyRecyclerView), string(R.string.enabled))
        save(screen, R.id.prideNexTrailingStopBuySaveButton)
        assertEquals("1", saved().trailing_buy)
    }

    @Test
    fun sellSettingsSaveTheTakeProfit() {
        val screen = editor(10, PositionsEditHopperSellSettingsActivity::class.java)
        tapRow(screen.list(R.id.prideNexVelvoNexRecyclerView), string(R.string.take_profit_at))
        enterNumber("5")
        save(screen, R.id.prideNexVelvoNexSaveButton)
        assertEquals("5", saved().set_percentage)
    }

    @Test
    fun sellSettingsKeepTheStoredOrderTypeWhenThePickerIsAppliedUnscrolled() {
        EditHopperRun.seedHopper { getAsJsonObject("_config").addProperty("sell_order_type", "market") }
        val screen = editor(10, PositionsEditHopperSellSettingsActivity::class.java)
        tapRow(screen.list(R.id.prideNexVelvoNexRecyclerView), string(R.string.order_type))
        AppRun.windows().first { it.isShown && it.findViewById<View>(R.id.alertNumberPicker) != null }
            .findViewById<View>(R.id.numberPickerApplyButton).performClick()
        AppRun.idle()
        save(screen, R.id.prideNexVelvoNexSaveButton)
        assertEquals("market", saved().sell_order_type)
    }

    @Test
    fun sellStrategySavesSellBasedOnStrategyAndAFractionalMinimumProfit() {
        val screen = editor(11, PositionsEditHopperSellStrategy::class.java)
        val list = screen.list(R.id.prideNexSellStrategyRecyclerView)
        toggle(list, string(R.string.sell_based_stragey))
        toggle(list, string(R.string.sell_in_profit))
        tapRow(list, string(R.string.minimum_profit_sell_strategy))
        enterNumber("2.5")
        save(screen, R.id.prideNexSellStrategySaveButton)
        assertEquals("1", saved().sell_with_strategy)
        assertEquals(2.5, saved().strategy_sell_in_profit_percentage!!, 0.0)
    }

    @Test
    fun stopLossSavesTheSwitch() {
        val screen = editor(12, PositionsEditHopperStopLossActivity::class.java)
        toggle(screen.list(R.id.prideNexStopLossRecyclerView), string(R.string.stop_loss))
        save(screen, R.id.prideNexStopLossSaveButton)
        assertEquals("0", saved().stop_loss)
    }

    @Test
    fun trailingStopLossSavesTheSwitch() {
        val screen = editor(13, PositionsEditHopperTrailingStopLossActivity::class.java)
        toggle(screen.list(R.id.prideNexTrailingStopLossRecyclerView), "Enabled")
        save(screen, R.id.prideNexTrailingStopLossSaveButton)
        assertEquals("1", saved().getStop_loss_trailing())
    }

    @Test
    fun autoCloseSavesTheSwitch() {
        val screen = editor(14, PositionsEditHopperAutoCloseActivity::class.java)
        toggle(screen.list(R.id.prideNexAutoCloseRecyclerView), string(R.string.auto_close))
        save(screen, R.id.prideNexAutoCloseSaveButton)
        assertEquals("1", saved().auto_close_positions)
    }

    @Test
    fun shortingSavesAutomaticShorting() {
        val screen = editor(15, PositionsEditHopperShortingSettingsActivity::class.java)
        toggle(screen.list(R.id.prideNexShortingSettingsRecyclerView), string(R.string.automatic_short))
        save(screen, R.id.prideNexShortingSettingsSaveButton)
        assertEquals("1", saved().automatic_shorting)
    }
}
