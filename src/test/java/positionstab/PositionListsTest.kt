package positionstab

import android.widget.EditText
import com.mellavel.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import positionstab.Dashboard.tap
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class PositionListsTest {

    @Test
    fun eachListLoadsAndTheOpenOneSortsAndSearches() {
        val main = Dashboard.open()
        val f = Dashboard.fragment(main)
        Dashboard.rows(main, 2, 3)
        tap(R.id.positionFilterAlphabeticalButton)
        AppRun.waitUntil { f.displayedOpenPositions.map { it.pair } == listOf("BTC/USDT", "ETH/USDT", "SOL/USDT") }
        tap(R.id.positionFilterSearchButton)
        Dashboard.view<EditText>(R.id.orderSearchEditText)!!.setText("eth")
        AppRun.waitUntil { f.displayedOpenPositions.map { it.pair } == listOf("ETH/USDT") }
        for ((tab, headers, count) in listOf(Triple(R.id.filterOrderButton, 1, 1), Triple(R.id.filterShortButton, 2, 1),
                Triple(R.id.filterReservedButton, 2, 1), Triple(R.id.filterHistoryButton, 2, 3))) {
            tap(tab)
            Dashboard.rows(main, headers, count)
        }
        assertEquals(listOf("BTC/USDT", "SOL/USDT", "ADA/USDT"), f.displayedTradeHistory.map { it.pair })
    }
}
