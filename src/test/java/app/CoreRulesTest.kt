package app

import alert.AlertDialogManager
import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.analytics.HopperSession
import app.settings.viewmodel.OrderSettingsViewModel
import com.mellavel.R
import config.HopperConfigStore
import dialog.DialogResult
import dialog.DialogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pelmelix.android.sdk.PelmelixAuth
import testsupport.AppRun
import unnamed.Hopper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    private fun signIn() {
        AppRun.hostPart()
        val done = CountDownLatch(1)
        PelmelixAuth.login(AppRun.USER, AppRun.PASSWORD, "", "", "", "test") { _, _ -> done.countDown() }
        done.await(10, TimeUnit.SECONDS)
    }

    private fun tap(id: Int) {
        AppRun.idle()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        dialog.findViewById<View>(id).performClick()
        AppRun.idle()
    }

    @Test
    fun alertHandsTheTappedButtonToTheCaller() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val results = mutableListOf<DialogResult>()

        AlertDialogManager.getInstance().show(DialogType.WARNING, activity, "Save?", "Save", "Cancel") { results.add(it) }
        tap(R.id.pelmelixQuestionAlertPositiveButton)
        AlertDialogManager.getInstance().showFragment(DialogType.WARNING, activity, "Save?", "Save", "Cancel") { results.add(it) }
        tap(R.id.alertCancelButton)

        assertEquals(listOf(DialogResult.ACTION_TAPPED, DialogResult.CANCEL_TAPPED), results)
        assertFalse(AlertDialogManager.instance.dialog!!.isShowing)
    }

    @Test
    fun editedConfigValueReachesTheSave() {
        signIn()
        HopperConfigStore.getInstance().getModifiedData()["max_open_time"] = "12"
        val viewModel = OrderSettingsViewModel().apply { hopperId = "1" }

        viewModel.loadSettings()
        viewModel.saveConfig()
        AppRun.waitUntil { viewModel.saveSuccessLiveData.value == true }

        assertEquals("12", AppRun.server.state.hopper("1")!!.getAsJsonObject("_config").get("max_open_time").asString)
    }

    @Test
    fun selectedHopperIsRefreshedFromTheServer() {
        signIn()
        HopperSession.instance.hopper = Hopper(id = "1")

        HopperSession.instance.fetchHopper()
        AppRun.waitUntil { HopperSession.instance.hopper?.name != null }

        assertEquals(AppRun.server.state.hopper("1")!!.get("name").asString, HopperSession.instance.hopper?.name)
    }
}
