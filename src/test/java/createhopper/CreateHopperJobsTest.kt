package createhopper

import android.app.Activity
import android.content.Intent
import android.view.View
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.hopper_name.PositionsEditHopperName
import pelmelix.android.sdk.PelmelixAuth
import com.mellavel.screens.create_hopper.advanced_configuration.CreateHopperAdvancedConfigurationActivity
import com.mellavel.screens.create_hopper.choose_exchange.CreateHopperChooseExchangeActivity
import com.mellavel.screens.create_hopper.choose_template.CreateHopperChooseTemplateActivity
import com.mellavel.screens.create_hopper.configure_options.CreateHopperConfigureOptionsActivity
import com.mellavel.screens.create_hopper.connect_to_exchange.CreateHopperConnectToExchangeActivity
import com.mellavel.screens.create_hopper.hopper_name.CreateHopperHopperNameActivity
import com.mellavel.screens.create_hopper.hopper_purpose.CreateHopperHopperPurposeActivity
import com.mellavel.screens.create_hopper.template_detail.CreateHopperTemplateDetailActivity
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.tutorial.CreateHopperTutorialActivity
import maintab.MainTabs
import onboardingflow.Onboarding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CreateHopperJobsTest {
    private fun hoppersNamed(name: String) = AppRun.server.state.hoppers.count { it.asJsonObject.get("name")?.asString == name }

    /** Signed in on the main tabs, the hopper menu, then its "create new hopper". */
    private fun nameStep(): CreateHopperHopperNameActivity {
        Onboarding.freshProcess()
        val main = MainTabs.open(R.id.positionsTab)
        AppRun.waitUntil { main.findViewById<View>(R.id.openTopMenuButton)?.isShown == true }
        AppRun.click(main, R.id.openTopMenuButton)
        MainTabs.tap(R.id.cyvaToCreateHopperButton)
        return AppRun.follow(main) as CreateHopperHopperNameActivity
    }

    private fun purposeStep(name: String): CreateHopperHopperPurposeActivity {
        val step = nameStep()
        val next = step.findViewById<View>(R.id.createHopperHopperNameNextButton)
        assertFalse(next.isEnabled)
        AppRun.type(step, R.id.createHopperHopperNameTextView, name)
        AppRun.click(step, R.id.createHopperHopperNameNextButton)
        val exchanges = AppRun.follow(step) as CreateHopperChooseExchangeActivity
        Onboarding.tapRow(R.id.createHopperChooseExchangeRecyclerView, 0)
        return AppRun.follow(exchanges) as CreateHopperHopperPurposeActivity
    }

    @Test
    fun wizardWithApiKeysCreatesAHopperConfiguredByHand() {
        val purpose = purposeStep("Wizard Bot")
        AppRun.click(purpose, R.id.connectToExchangeLayout)
        val connect = AppRun.follow(purpose) as CreateHopperConnectToExchangeActivity
        AppRun.click(connect, R.id.createHopperConnectToExchangeNextButton)
        assertTrue(runCatching { AppRun.follow(connect, 1_000) }.isFailure)
        val field = Onboarding.row(R.id.exchangeDetailRecyclerView, 0)
        field.findViewById<android.widget.EditText>(R.id.connectExchangeTextEdit).setText("key-123")
        AppRun.click(connect, R.id.createHopperConnectToExchangeNextButton)
        val options = AppRun.follow(connect) as CreateHopperConfigureOptionsActivity
        AppRun.click(options, R.id.createHopperConfigureOptionsManuelConfigureLayout)
        val advanced = AppRun.reach(options, CreateHopperAdvancedConfigurationActivity::class.java)
        assertEquals(1, hoppersNamed("Wizard Bot"))
        Onboarding.touchRow(R.id.createHopperManuelConfigurationRecyclerView, 1)
        val name = AppRun.follow(advanced) as PositionsEditHopperName
        AppRun.waitUntil { name.findViewById<android.widget.TextView>(R.id.positionsPrideNexNameTextView).text.toString() == "Wizard Bot" }
        name.finish()
        AppRun.click(advanced, R.id.createHopperManuelConfigurationNextButton)
        MainTabs.tap(R.id.pelmelixSuccessAlertButton)
        AppRun.reach(advanced, TabBarMainActivity::class.java)
    }

    private fun templateDetail(name: String): CreateHopperTemplateDetailActivity {
        val purpose = purposeStep(name)
        AppRun.click(purpose, R.id.hopperPurposeSimulatorLayout)
        val options = AppRun.follow(purpose) as CreateHopperConfigureOptionsActivity
        AppRun.click(options, R.id.createHopperConfigureOptionsBeginnerTemplateLayout)
        val templates = AppRun.follow(options) as CreateHopperChooseTemplateActivity
        Onboarding.tapRow(R.id.createHopperChooseTemplateMyTemplatesRecyclerView, 0)
        return AppRun.follow(templates) as CreateHopperTemplateDetailActivity
    }

    @Test
    fun simulatorHopperFromATemplate() {
        val detail = templateDetail("Template Bot")
        AppRun.click(detail, R.id.createHopperTemplateDetailNextButton)
        AppRun.waitUntil { hoppersNamed("Template Bot") == 1 }
    }

    @Test
    fun failedCreationShowsTheError() {
        val detail = templateDetail("Lost Bot")
        PelmelixAuth.logout()
        AppRun.click(detail, R.id.createHopperTemplateDetailNextButton)
        MainTabs.waitFor("Not authenticated")
        assertEquals(0, hoppersNamed("Lost Bot"))
    }

    @Test
    fun tutorialPageLeadsToTheNameStep() {
        Onboarding.freshProcess()
        val main = MainTabs.open(R.id.positionsTab)
        val tutorial = AppRun.start(Intent(main, CreateHopperTutorialActivity::class.java))
        AppRun.click(tutorial, R.id.createHopperText)
        AppRun.follow(tutorial) as CreateHopperHopperNameActivity
    }
}
