package edithopper

import com.mellavel.R
import com.mellavel.screens.edit_hopper.signal_config.signal_config_detail.SignalConfigDetailActivity
import com.mellavel.screens.edit_hopper.signal_config.signal_config_main.SignalConfigMainActivity
import com.mellavel.screens.edit_hopper.template_config.template_config_detail.TemplateConfigDetailActivity
import com.mellavel.screens.edit_hopper.template_config.template_config_main.TemplateConfigMainActivity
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

/** The hub's signals and load-template cards. */
@RunWith(RobolectricTestRunner::class)
class SignalAndTemplateTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @Test
    fun subscribedSignalIsPausedForThisHopper() {
        val hub = EditHopperRun.hub()
        AppRun.click(hub, R.id.signalsButton)
        val signals = settled(AppRun.reach(hub, SignalConfigMainActivity::class.java))
        tapRow(signals.findViewById(R.id.itemsRecyclerView), "Breakout Alerts")
        val detail = settled(AppRun.reach(signals, SignalConfigDetailActivity::class.java))
        toggle(detail.findViewById(R.id.itemsRecyclerView), string(R.string.pause_signals))
        AppRun.click(detail, R.id.saveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
        val entry = AppRun.server.state.hopper("1")!!.getAsJsonArray("_signals")[0].asJsonObject
        assertEquals("1", entry.getAsJsonObject("config").get("pause").asString)
    }

    private fun templates(): TemplateConfigMainActivity {
        val hub = EditHopperRun.hub()
        AppRun.click(hub, R.id.loadTemplateButton)
        return settled(AppRun.reach(hub, TemplateConfigMainActivity::class.java))
    }

    private fun download(list: TemplateConfigMainActivity, name: String) {
        tapRow(list.findViewById(R.id.marketplaceAllItemsRecyclerView), name)
        val detail = settled(AppRun.reach(list, TemplateConfigDetailActivity::class.java))
        AppRun.click(detail, R.id.templateDetailDownloadButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
    }

    @Test
    fun ownTemplateLoadsIntoTheHopper() {
        val list = templates()
        AppRun.click(list, R.id.marketplaceAllItemsUserListButton)
        download(list, "My Scalper")
        assertEquals("1.5", EditHopperRun.serverConfig("1").set_percentage)
    }

    @Test
    fun marketTemplateLoadsIntoTheHopper() {
        download(templates(), "Trend Rider")
        assertEquals("12", EditHopperRun.serverConfig("1").max_open_positions)
    }
}
