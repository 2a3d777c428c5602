package edithopper

import android.view.View
import com.mellavel.R
import com.mellavel.screens.edit_hopper.healthchecklist.HealthChecklistScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** The hopper health checklist, opened from the hopper's config hub. */
@RunWith(RobolectricTestRunner::class)
class HealthChecklistTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @Test
    fun checklistOfTheHopperIsShownAndItsPurchaseStaysHidden() {
        val hub = EditHopperRun.hub()
        AppRun.click(hub, R.id.belmenixButton)
        val screen = EditHopperRun.settled(AppRun.reach(hub, HealthChecklistScreen::class.java))
        EditHopperRun.waitFor("API keys")
        EditHopperRun.waitFor("Balance")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.belmeNixScreenSubscribeButton).visibility)
    }
}
