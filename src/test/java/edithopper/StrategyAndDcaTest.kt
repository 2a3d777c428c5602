package edithopper

import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.dolar_cost_average.PositionsEditHopperDollarCostAverageActivity
import com.mellavel.screens.edit_hopper.base_config.strategy.PositionsEditHopperStrategyActivity
import com.mellavel.screens.edit_hopper.base_config.strategy.config_strategy_selection_screen.HopperBaseConfigStrategySelectionScreen
import edithopper.EditHopperRun.editor
import edithopper.EditHopperRun.enterNumber
import edithopper.EditHopperRun.pick
import edithopper.EditHopperRun.settled
import edithopper.EditHopperRun.string
import edithopper.EditHopperRun.tapRow
import edithopper.EditHopperRun.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** Strategy (grid card 7) and DCA (card 16), with the DCA plan gate. */
@RunWith(RobolectricTestRunner::class)
class StrategyAndDcaTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @After fun defaultSeed() = EditHopperRun.defaultSeed()

    private fun saveAndConfirm(screen: android.app.Activity, id: Int) {
        AppRun.click(screen, id)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
    }

    @Test
    fun strategyPickedFromTheListIsSaved() {
        val screen = editor(7, PositionsEditHopperStrategyActivity::class.java)
        tapRow(screen.findViewById(R.id.prideNexStrategyRecyclerView), string(R.string.strategy))
        val picker = settled(AppRun.reach(screen, HopperBaseConfigStrategySelectionScreen::class.java))
        tapRow(picker.findViewById(R.id.garreRoStrategySelectionRecyclerView), "Bollinger Bands Easy")
        EditHopperRun.returnTo(screen)
        saveAndConfirm(screen, R.id.prideNexStrategySaveButton)
        assertEquals("bbands", EditHopperRun.serverConfig("1").strategy)
    }

    @Test
    fun aiScoreOutOfRangeIsSavedAsTheDefault() {
        EditHopperRun.seedHopper {
            getAsJsonObject("_config").apply {
                addProperty("strategy", "ai_1")
                addProperty("buy_score_corrected", "1")
                addProperty("min_buy_score", "150")
            }
        }
        val screen = editor(7, PositionsEditHopperStrategyActivity::class.java)
        saveAndConfirm(screen, R.id.prideNexStrategySaveButton)
        assertEquals("40", EditHopperRun.serverConfig("1").minBuyScore)
    }

    private fun dca() = editor(16, PositionsEditHopperDollarCostAverageActivity::class.java)

    @Test
    fun dcaSwitchedOnIsSaved() {
        val screen = dca()
        AppRun.click(screen, R.id.baseConfigDCAScreenSwitch)
        saveAndConfirm(screen, R.id.prideNexDollarcostAverageSaveButton)
        assertEquals("1", EditHopperRun.serverConfig("1").auto_dca)
    }

    @Test
    fun aStoredBuyImmediatelyShowsSwitchedOn() {
        EditHopperRun.seedHopper { getAsJsonObject("_config").addProperty("auto_dca_strategy", "1") }
        val screen = dca()
        assertTrue(screen.findViewById<android.widget.CompoundButton>(R.id.baseConfigDCAScreenDcaBuyImmSwitch).isChecked)
    }

    @Test
    fun dcaModeStaysLockedOnTheExplorerPlan() {
        val screen = dca()
        AppRun.click(screen, R.id.baseConfigDCAScreenDcaModeButton)
        waitFor(string(R.string.dca_upgrade_msg))
    }

    @Test
    fun dcaModeUnlockedOnTheHeroPlan() {
        EditHopperRun.seedHopper { addProperty("subscription", "Hero") }
        val screen = dca()
        AppRun.waitUntil { screen.multiplePercUnlocked }
        AppRun.click(screen, R.id.baseConfigDCAScreenDcaModeButton)
        pick(1)
        saveAndConfirm(screen, R.id.prideNexDollarcostAverageSaveButton)
        assertEquals("individual", EditHopperRun.serverConfig("1").dca_mode)
    }

    @Test
    fun emptyRetriesKeepTheStoredValue() {
        val screen = dca()
        AppRun.click(screen, R.id.baseConfigDCAScreenDcaMaxTriesView)
        enterNumber("")
        saveAndConfirm(screen, R.id.prideNexDollarcostAverageSaveButton)
        assertEquals("3", EditHopperRun.serverConfig("1").auto_dca_max)
    }
}
