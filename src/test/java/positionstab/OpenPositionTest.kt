package positionstab

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.model2.HopperStateHolder
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen.OpenPositionDetailScreen
import maintab.MainTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import positionstab.Dashboard.tap
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class OpenPositionTest {
    private val positions get() = Dashboard.state.hopper("1")!!.getAsJsonArray("_positions").map { it.asJsonObject }
    private fun position(id: String) = positions.firstOrNull { it.get("id").asString == id }

    /** Opens the open position shown at [index] (the list is sorted by value). */
    private fun open(main: TabBarMainActivity, index: Int): OpenPositionDetailScreen {
        Dashboard.rows(main, 2, positions.size)
        MainTabs.row(Dashboard.list(main), 2 + index).findViewById<android.view.View>(R.id.openPositionVersionTwoDataConstraintLayout).performClick()
        return MainTabs.next(main, OpenPositionDetailScreen::class.java)
    }

    private fun indexOf(main: TabBarMainActivity, id: String): Int {
        AppRun.waitUntil { Dashboard.fragment(main).displayedOpenPositions.any { it.id == id } }
        return Dashboard.fragment(main).displayedOpenPositions.indexOfFirst { it.id == id }
    }

    /** Runs one option of the action sheet on the open position at [index] and confirms it. */
    private fun act(main: TabBarMainActivity, index: Int, option: Int): String {
        val detail = open(main, index)
        val id = HopperStateHolder.instance.position!!.id!!
        tap(R.id.openDetailActionButton)
        tap(option)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { detail.isFinishing }
        return id
    }

    @Test
    fun theTappedPositionOpensWithItsTabs() {
        val main = Dashboard.open()
        val detail = open(main, 0)
        val shown = HopperStateHolder.instance.position!!
        AppRun.waitUntil { Dashboard.text(detail, R.id.openDetailScreenPair).contains(shown.currency!!) }
        val pager = detail.findViewById<ViewPager2>(R.id.shortDetailScreenViewPager)
        for ((tab, page) in listOf(R.id.openDetailScreenSettingsButton to 1, R.id.openDetailScreenTAButton to 2, R.id.openDetailScreenDCAButton to 3)) {
            tap(tab)
            AppRun.waitUntil { pager.currentItem == page }
        }
    }

    @Test
    fun sellHoldReserveAndRemoveReachTheServerAndTheList() {
        val main = Dashboard.open()
        val sold = act(main, 0, R.id.openDetailSellPositionButton)
        assertNull(position(sold))
        Dashboard.rows(main, 2, 2)
        val held = act(main, 0, R.id.openDetailHoldPositionButton)
        assertEquals("1", position(held)!!.get("hold").asString)
        act(main, indexOf(main, held), R.id.openDetailHoldPositionButton)
        assertEquals("0", position(held)!!.get("hold").asString)
        val reserved = act(main, 0, R.id.openDetailReserveFundsButton)
        assertNull(position(reserved))
        assertEquals(2, Dashboard.state.hopper("1")!!.getAsJsonArray("_reserved").size())
        val removed = act(main, 0, R.id.openDetailRemovePositionButton)
        assertNull(position(removed))
        Dashboard.rows(main, 2, 0)
    }

    @Test
    fun dcaShortAndSplitReachTheServer() {
        val main = Dashboard.open()
        val dca = act(main, 0, R.id.openDetailCreateDCAOrderButton)
        assertEquals("1", position(dca)!!.get("dcaEnabled").asString)
        val shorted = act(main, indexOf(main, dca), R.id.openDetailShortPositionButton)
        assertNull(position(shorted))
        assertEquals(2, Dashboard.state.hopper("1")!!.getAsJsonArray("_shorts").size())
        Dashboard.rows(main, 2, 2)
        val detail = open(main, 0)
        val amount = positions.sumOf { it.get("amount").asDouble }
        tap(R.id.openDetailActionButton)
        tap(R.id.openDetailSplitPositionButton)
        tap(R.id.split_confirm_button)
        AppRun.waitUntil { Dashboard.shown(R.id.pelmelixSuccessAlertButton) }
        tap(R.id.pelmelixSuccessAlertButton)
        AppRun.waitUntil { detail.isFinishing }
        assertEquals(3, positions.size)
        assertEquals(amount, positions.sumOf { it.get("amount").asDouble }, 1e-9)
    }

    @Test
    fun aHeldPositionCannotBeSplit() {
        val main = Dashboard.open { Dashboard.state.hopper("1")!!.getAsJsonArray("_positions")[0].asJsonObject.addProperty("hold", "1") }
        AppRun.waitUntil { Dashboard.fragment(main).displayedOpenPositions.size == 3 }
        val index = Dashboard.fragment(main).displayedOpenPositions.indexOfFirst { it.hold == "1" }
        open(main, index)
        tap(R.id.openDetailActionButton)
        tap(R.id.openDetailSplitPositionButton)
        tap(R.id.split_confirm_button)
        MainTabs.waitFor("Locked positions can't be split")
        assertEquals(3, positions.size)
    }

    @Test
    fun theSplitDialogClosesWhenTheScreenIsRecreated() {
        val main = Dashboard.open()
        val detail = open(main, 0)
        tap(R.id.openDetailActionButton)
        tap(R.id.openDetailSplitPositionButton)
        AppRun.controllers[detail]!!.recreate()
        AppRun.idle()
        assertFalse(Dashboard.shown(R.id.split_confirm_button))
        assertEquals(3, positions.size)
    }

    @Test
    fun changedSettingsAreSavedToThePosition() {
        val main = Dashboard.open()
        val detail = open(main, 0)
        val id = HopperStateHolder.instance.position!!.id!!
        tap(R.id.openDetailScreenSettingsButton)
        AppRun.waitUntil { Dashboard.view<EditText>(R.id.openDetailStopLossTextEdit)?.isShown == true }
        Dashboard.view<EditText>(R.id.openDetailStopLossTextEdit)!!.setText("-5")
        tap(R.id.openDetailScreenSaveButton)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { detail.isFinishing }
        assertEquals(-5.0, position(id)!!.get("stop_loss_percentage").asDouble, 0.0)
    }

    @Test
    fun turningTakeProfitOffAloneIsSaved() {
        val main = Dashboard.open()
        val detail = open(main, indexOf(main, "1"))
        tap(R.id.openDetailScreenSettingsButton)
        AppRun.waitUntil { Dashboard.view<CompoundButton>(R.id.openDetailTakeProfitAtSwitch)?.isShown == true }
        assertTrue(Dashboard.view<CompoundButton>(R.id.openDetailTakeProfitAtSwitch)!!.isChecked)
        tap(R.id.openDetailTakeProfitAtSwitch)
        tap(R.id.openDetailScreenSaveButton)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { detail.isFinishing }
        assertEquals(0.0, position("1")!!.get("take_profit").asDouble, 0.0)
    }

    @Test
    fun dcaForThePositionAndItsCoin() {
        val main = Dashboard.open()
        open(main, 0)
        val id = HopperStateHolder.instance.position!!.id!!
        val coin = HopperStateHolder.instance.position!!.currency!!
        tap(R.id.openDetailScreenDCAButton)
        AppRun.waitUntil { Dashboard.shown(R.id.openDetailScreenCreateDcaButton) }
        tap(R.id.openDetailScreenCreateDcaButton)
        AppRun.waitUntil { position(id)!!.get("dcaEnabled").asString == "1" }
        tap(R.id.openDetailScreenBlockDCAForTokenConstraintLayout)
        AppRun.waitUntil { positions.filter { it.get("currency").asString == coin }.all { it.get("dcaCoinLock").asString == "1" } }
        assertTrue(Dashboard.view<TextView>(R.id.openDetailScreenDCAStatusValue)!!.text.isNotEmpty())
        assertFalse(Dashboard.shown(R.id.pelmelixMainAlertButton))
    }
}
