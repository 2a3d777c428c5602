package edithopper

import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.basic_settings_main.BasicSettingsMainActivity
import com.mellavel.screens.edit_hopper.base_config.basic_settings.hopper_name.PositionsEditHopperName
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.choose_hopper.EditHopperAssignToHopperScreen
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.main.EditHopperSubscriptionDetailsScreen
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.select_package.EditHopperChoosePackageScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.marketplace.subscription_summary.SubscriptionSummaryActivity
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesBackend
import edithopper.EditHopperRun.editor
import edithopper.EditHopperRun.settled
import edithopper.EditHopperRun.waitFor
import maintab.MainTabs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** Basic settings (grid card 1): on/off switches, name, subscription. */
@RunWith(RobolectricTestRunner::class)
class BasicSettingsTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @After fun reset() {
        EditHopperRun.defaultSeed()
        Purchases.backend = PurchasesBackend()
    }

    private fun basicSettings() = editor(1, BasicSettingsMainActivity::class.java)

    @Test
    fun buyingSwitchedOffIsSaved() {
        val screen = basicSettings()
        AppRun.click(screen, R.id.basicBuyingEnableSwitch)
        AppRun.click(screen, R.id.basicSettingsSaveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
        assertEquals("1", EditHopperRun.serverConfig("1").stop_buying)
    }

    @Test
    fun enablingWithoutExchangeKeysShowsTheServerError() {
        EditHopperRun.seedHopper {
            addProperty("enabled", 0)
            getAsJsonObject("_config").remove("api_key")
        }
        val screen = basicSettings()
        AppRun.click(screen, R.id.basicHopperEnableSwitch)
        AppRun.click(screen, R.id.basicSettingsSaveButton)
        waitFor("Error")
        assertEquals(0, AppRun.server.state.hopper("1")!!.get("enabled").asInt)
    }

    @Test
    fun renameSavesTheTypedName() {
        val basic = basicSettings()
        AppRun.click(basic, R.id.basicHopperNameButton)
        val screen = settled(AppRun.reach(basic, PositionsEditHopperName::class.java))
        AppRun.type(screen, R.id.positionsPrideNexNameTextView, "Night Owl")
        AppRun.click(screen, R.id.positionsPrideNexNameSaveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
        assertEquals("Night Owl", AppRun.server.state.hopper("1")!!.get("name").asString)
        assertEquals("Night Owl", EditHopperRun.serverConfig("1").name)
    }

    @Test
    fun activeSubscriptionShowsItsPlan() {
        val basic = basicSettings()
        AppRun.click(basic, R.id.basicSubscriptionButton)
        settled(AppRun.reach(basic, EditHopperSubscriptionDetailsScreen::class.java))
        waitFor("Explorer")
    }

    @Test
    fun packagePickedGoesToItsPurchaseWhichTheStoreRefuses() {
        EditHopperRun.seedHopper { remove("subscriptionId"); addProperty("subscriptionStatus", "Unassigned") }
        val basic = basicSettings()
        AppRun.click(basic, R.id.basicSubscriptionButton)
        val packages = settled(AppRun.reach(basic, EditHopperChoosePackageScreen::class.java))
        MainTabs.tapRow(packages.findViewById(R.id.prideNexChoosePackageRecycler), 2)
        AppRun.click(packages, R.id.prideNexChoosePackageNextButton)
        val summary = AppRun.reach(packages, SubscriptionSummaryActivity::class.java)
        assertEquals("hero", summary.intent.getStringExtra("subModel"))
        AppRun.click(summary, R.id.subscriptionSummaryCompleteButton)
        AppRun.settle(1_000)
        assertNull(AppRun.server.state.hopper("1")!!.get("subscriptionId"))
    }

    @Test
    fun subscriptionMovesToAnotherHopperAfterConfirm() {
        val basic = basicSettings()
        AppRun.click(basic, R.id.basicSubscriptionButton)
        val details = settled(AppRun.reach(basic, EditHopperSubscriptionDetailsScreen::class.java))
        AppRun.click(details, R.id.prideNexSubscriptionDetailAssignHopperButton)
        val assign = settled(AppRun.reach(details, EditHopperAssignToHopperScreen::class.java))
        AppRun.click(assign, R.id.prideNexCyvaToAssignButton)
        EditHopperRun.pressDialog(R.id.pelmelixQuestionAlertPositiveButton)
        EditHopperRun.pressDialog(R.id.pelmelixSuccessAlertButton)
        AppRun.reach(assign, TabBarMainActivity::class.java)
        assertEquals("1", AppRun.server.state.hopper("2")!!.get("subscriptionId").asString)
    }
}
