package positionstab

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonParser
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.positions.detail_screens.history_detail.screen.HistoryPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.order_detail.screen.OrderPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.reserved_detail.screen.ReservedPositionDetailScreen
import com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen.ShortPositionDetailScreen
import maintab.MainTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import positionstab.Dashboard.tap
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class OtherPositionsTest {
    private val hopper get() = Dashboard.state.hopper("1")!!
    private fun items(key: String) = hopper.getAsJsonArray(key).map { it.asJsonObject }

    private fun <T : Activity> openFirst(main: TabBarMainActivity, tab: Int, headers: Int, type: Class<T>): T {
        tap(tab)
        return Dashboard.openEntry(main, headers, 0, type)
    }

    /** With [recreate], the screen is rebuilt (as on rotation) while its sheet is open. */
    private fun option(detail: Activity, action: Int, option: Int, result: Int = R.id.pelmelixSuccessAlertButton, recreate: Boolean = false) {
        tap(action)
        val shown = if (recreate) AppRun.controllers[detail]!!.recreate().get().also { AppRun.idle() } else detail
        tap(option)
        Dashboard.confirmAndClose(result)
        AppRun.waitUntil { shown.isFinishing }
    }

    @Test
    fun aShortPositionIsHeldThenClosed() {
        val main = Dashboard.open()
        var detail = openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        option(detail, R.id.shortDetailActionButton, R.id.shortDetailHoldShortPositionButton)
        assertEquals("1", items("_shorts")[0].get("hold").asString)
        detail = openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        option(detail, R.id.shortDetailActionButton, R.id.shortDetailCloseShortPositionButton)
        assertEquals(0, items("_shorts").size)
        assertEquals("1", items("_trades").last().get("isShort").asString)
    }

    @Test
    fun shortSettingsAreSaved() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        tap(R.id.shortDetailScreenSettingsButton)
        AppRun.waitUntil { Dashboard.view<EditText>(R.id.shortDetailScreenTakeProfitAtTextEdit)?.isShown == true }
        Dashboard.view<EditText>(R.id.shortDetailScreenTakeProfitAtTextEdit)!!.setText("7")
        tap(R.id.shortDetailScreenSaveButton)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { detail.isFinishing }
        assertEquals(7.0, items("_shorts")[0].get("take_profit").asDouble, 0.0)
    }

    @Test
    fun theShortPagesStillWorkAfterTheScreenIsRecreated() {
        val ta = JsonParser.parseString("""{"settings":{"advanced_ta_rsi_period":"14"},"values":{"rsi":"55"}}""")
        val main = Dashboard.open { items("_shorts")[0].add("taValue", ta) }
        val detail = openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        tap(R.id.shortDetailScreenTAButton)
        val again = AppRun.controllers[detail]!!.recreate().get().also { AppRun.idle() }
        AppRun.waitUntil { again.findViewById<View>(R.id.shortDetailTAEmptyView).visibility == View.GONE }
        tap(R.id.shortDetailScreenSettingsButton)
        AppRun.waitUntil { Dashboard.view<EditText>(R.id.shortDetailScreenTakeProfitAtTextEdit)?.isShown == true }
        Dashboard.view<EditText>(R.id.shortDetailScreenTakeProfitAtTextEdit)!!.setText("7")
        tap(R.id.shortDetailScreenSaveButton)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { again.isFinishing }
        assertEquals(7.0, items("_shorts")[0].get("take_profit").asDouble, 0.0)
    }

    @Test
    fun theShortSheetStillWorksAfterTheScreenIsRecreated() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        option(detail, R.id.shortDetailActionButton, R.id.shortDetailHoldShortPositionButton, recreate = true)
        assertEquals("1", items("_shorts")[0].get("hold").asString)
    }

    @Test
    fun turningAShortsTakeProfitOffAloneIsSaved() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        tap(R.id.shortDetailScreenSettingsButton)
        AppRun.waitUntil { Dashboard.view<CompoundButton>(R.id.shortDetailTakeProfitAtSwitch)?.isShown == true }
        assertTrue(Dashboard.view<CompoundButton>(R.id.shortDetailTakeProfitAtSwitch)!!.isChecked)
        tap(R.id.shortDetailTakeProfitAtSwitch)
        tap(R.id.shortDetailScreenSaveButton)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { detail.isFinishing }
        assertEquals(0.0, items("_shorts")[0].get("take_profit").asDouble, 0.0)
    }

    @Test
    fun theTechnicalAnalysisTabOfAShortPositionOpens() {
        val main = Dashboard.open()
        openFirst(main, R.id.filterShortButton, 2, ShortPositionDetailScreen::class.java)
        tap(R.id.shortDetailScreenTAButton)
        AppRun.waitUntil { Dashboard.shown(R.id.shortDetailTAEmptyView) }
    }

    @Test
    fun aReservedPositionMovesBackToOpen() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterReservedButton, 2, ReservedPositionDetailScreen::class.java)
        option(detail, R.id.reservedDetailActionButton, R.id.reservedDetailMoveToPositionsButton, R.id.pelmelixMainAlertButton)
        assertEquals(0, items("_reserved").size)
        assertEquals("ADA/USDT", items("_positions").last().get("pair").asString)
    }

    @Test
    fun theReservedSheetStillWorksAfterTheScreenIsRecreated() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterReservedButton, 2, ReservedPositionDetailScreen::class.java)
        option(detail, R.id.reservedDetailActionButton, R.id.reservedDetailMoveToPositionsButton, R.id.pelmelixMainAlertButton, recreate = true)
        assertEquals(0, items("_reserved").size)
    }

    @Test
    fun anOpenOrderIsCancelled() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterOrderButton, 1, OrderPositionDetailScreen::class.java)
        option(detail, R.id.orderDetailActionButton, R.id.orderDetailCancelOrderButton, R.id.pelmelixMainAlertButton)
        assertEquals(0, items("_orders").size)
        tap(R.id.filterOrderButton)
        Dashboard.rows(main, 1, 0)
    }

    @Test
    fun theOrderSheetStillWorksAfterTheScreenIsRecreated() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterOrderButton, 1, OrderPositionDetailScreen::class.java)
        option(detail, R.id.orderDetailActionButton, R.id.orderDetailCancelOrderButton, R.id.pelmelixMainAlertButton, recreate = true)
        assertEquals(0, items("_orders").size)
    }

    @Test
    fun theTechnicalAnalysisTabOfAnOrderOpens() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterOrderButton, 1, OrderPositionDetailScreen::class.java)
        tap(R.id.orderDetailScreenTAButton)
        AppRun.waitUntil { detail.findViewById<ViewPager2>(R.id.orderDetailScreenViewPager).currentItem == 1 }
    }

    @Test
    fun aTradeShowsItsDetails() {
        val main = Dashboard.open()
        val detail = openFirst(main, R.id.filterHistoryButton, 2, HistoryPositionDetailScreen::class.java)
        AppRun.waitUntil { Dashboard.text(detail, R.id.historyDetailScreenPairValueText) == "BTC/USDT" }
        assertEquals(true, MainTabs.showing("60000"))
    }
}
