package edithopper

import android.app.AlertDialog
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import config.HopperConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class ConfigHubTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @Test
    fun hubLoadsConfigSubscriptionAndExchanges() {
        EditHopperRun.hub()
        val store = HopperConfigStore.instance
        AppRun.waitUntil { store.config != null && store.subscription != null && store.exchanges.isNotEmpty() }
        assertEquals("binance", store.config?.exchange)
        assertEquals("1", store.subscription?.id)
    }

    @Test
    fun deleteHopperAfterConfirmReturnsToMainTabs() {
        val hub = EditHopperRun.hub()
        AppRun.click(hub, R.id.deleteHopperButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.reach(hub, TabBarMainActivity::class.java)
        assertNull(AppRun.server.state.hopper("1"))
    }
}
