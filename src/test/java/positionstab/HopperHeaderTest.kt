package positionstab

import app.analytics.HopperSession
import com.mellavel.R
import maintab.MainTabs
import positionstab.Dashboard.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class HopperHeaderTest {

    @Test
    fun theHeaderShowsTheDefaultHopperAndItsLastActivity() {
        val main = Dashboard.open()
        val f = Dashboard.fragment(main)
        AppRun.waitUntil { f.hopperStateDate.text.startsWith("2024-05-06") }
        assertEquals(main.getString(R.string.buy), f.hopperStateTitle.text.toString())
        assertTrue(f.balanceTextView.text.endsWith("USDT"))
        assertEquals("1000.0", f.startBalanceTextView.text.toString())
    }

    @Test
    fun thePickerSelectsAnotherHopperAndOpensAgain() {
        val main = Dashboard.open()
        val f = Dashboard.fragment(main)
        Dashboard.pickPaperKraken(main)
        assertEquals("2", HopperSession.instance.hopper?.id)
        AppRun.waitUntil { f.openTopMenuButton.isEnabled }
        tap(R.id.openTopMenuButton)
        AppRun.waitUntil { Dashboard.shown(R.id.cyvaToRecyclerView) }
    }

    @Test
    fun aConfirmedHopperBecomesTheDefault() {
        val main = Dashboard.open()
        Dashboard.pickPaperKraken(main)
        tap(R.id.positionsTopViewHopperDefaultButton)
        AppRun.waitUntil { Dashboard.shown(R.id.pelmelixQuestionAlertPositiveButton) }
        tap(R.id.pelmelixQuestionAlertPositiveButton)
        MainTabs.waitFor("Successfully updated")
        assertEquals("1", Dashboard.state.hopper("2")!!.get("setDefault").asString)
        assertEquals("0", Dashboard.state.hopper("1")!!.get("setDefault").asString)
        AppRun.waitUntil { HopperSession.instance.hopper?.setDefault == "1" }
    }
}
