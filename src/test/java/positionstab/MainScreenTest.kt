package positionstab

import android.widget.EditText
import android.widget.RatingBar
import app.hopper.ui.PositionsDashboardFragment
import app.marketplace2.MarketplaceFragment
import app.more2.MoreTabFragment
import app.order.TradeTabFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellavel.R
import maintab.MainTabs
import positionstab.Dashboard.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun theMainScreenShowsPositionsFirstAndSwitchesTabs() {
        val main = Dashboard.open()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val shown = { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) }
        assertTrue(shown() is PositionsDashboardFragment)
        for ((tab, type) in listOf(R.id.tradeTab to TradeTabFragment::class.java, R.id.marketPlaceTab to MarketplaceFragment::class.java,
                R.id.moreTab to MoreTabFragment::class.java, R.id.positionsTab to PositionsDashboardFragment::class.java)) {
            nav.selectedItemId = tab
            AppRun.waitUntil { type.isInstance(shown()) }
        }
    }

    private fun ratingSheet() = Dashboard.view<RatingBar>(R.id.ratingBarScreenRatingBar)

    @Test
    fun theFifthLaunchAsksForARatingAndALowOneForFeedback() {
        Dashboard.prefs().edit().putInt("loginCount", 4).commit()
        Dashboard.open()
        AppRun.waitUntil { ratingSheet()?.isShown == true }
        ratingSheet()!!.rating = 2f
        tap(R.id.ratingBarScreenReviewButton)
        assertTrue(Dashboard.prefs().getBoolean("isAlreadyRated", false))
        tap(R.id.ratingFeedbackDialogSendButton)
        assertEquals("Review shouldn't be empty", ShadowToast.getTextOfLatestToast())
        Dashboard.view<EditText>(R.id.ratingFeedbackDialogReviewEditText)!!.setText("Needs a dark theme")
        tap(R.id.ratingFeedbackDialogSendButton)
        tap(R.id.ratingFeedbackConfirmationFinishButton)
        assertFalse(MainTabs.showing("Needs a dark theme"))
    }

    @Test
    fun aHighRatingAsksTheStoreForAReviewAndReportsItsFailure() {
        Dashboard.prefs().edit().putInt("loginCount", 4).commit()
        Dashboard.open()
        AppRun.waitUntil { ratingSheet()?.isShown == true }
        ratingSheet()!!.rating = 5f
        tap(R.id.ratingBarScreenReviewButton)
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() == "Unknown error" }
    }

    @Test
    fun aRatedUserIsNotAskedAgain() {
        Dashboard.prefs().edit().putInt("loginCount", 4).putBoolean("isAlreadyRated", true).commit()
        Dashboard.open()
        AppRun.settle(500)
        assertTrue(ratingSheet()?.isShown != true)
    }
}
