package edithopper

import android.content.Intent
import android.view.View
import com.mellavel.R
import com.mellavel.screens.edit_hopper.belmenix.BelmenixScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppRun

/** The hopper health checklist. Nothing in the app opens it, so the test opens it over the hopper's config hub. */
@RunWith(RobolectricTestRunner::class)
class HealthChecklistTest {
    @Before fun freshProcess() = EditHopperRun.freshProcess()

    @Test
    fun checklistOfTheHopperIsShownAndItsPurchaseStaysHidden() {
        val hub = EditHopperRun.hub()
        val screen = EditHopperRun.settled(AppRun.start(Intent(hub, BelmenixScreen::class.java)))
        EditHopperRun.waitFor("API keys")
        EditHopperRun.waitFor("Balance")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.belmeNixScreenSubscribeButton).visibility)
    }
}
