package positionstab

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.hopper.ui.PositionsDashboardFragment
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import maintab.MainTabs
import org.robolectric.RuntimeEnvironment
import testsupport.AppRun

/** The positions tab as a returning demo user sees it (dashboard tours already seen). */
object Dashboard {
    val state get() = AppRun.server.state

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("PelmelixAndroidAppPrefs", Context.MODE_PRIVATE)

    fun open(arrange: () -> Unit = {}): TabBarMainActivity {
        val main = MainTabs.open(R.id.positionsTab) {
            prefs().edit().putBoolean("dashboardTutorailsShown", true).commit()
            arrange()
        }
        AppRun.waitUntil { fragment(main).hopperNameText.text.toString() == "Momentum Bot" }
        return main
    }

    /** Taps the view with [id] in the most recent window that shows it. */
    fun tap(id: Int) {
        AppRun.windows().reversed().firstNotNullOf { w -> w.findViewById<View>(id)?.takeIf { it.isShown } }.performClick()
        AppRun.idle()
    }

    /** The view with [id] in the most recent window that has one. */
    fun <T : View> view(id: Int): T? = AppRun.windows().reversed().firstNotNullOfOrNull { it.findViewById<T>(id) }

    fun shown(id: Int) = AppRun.windows().any { it.findViewById<View>(id)?.isShown == true }

    fun fragment(main: TabBarMainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PositionsDashboardFragment

    fun list(main: TabBarMainActivity): RecyclerView = main.findViewById(R.id.positionsRecyclerView)

    /** Waits until the list has loaded and shows [count] entries below its header rows. */
    fun rows(main: TabBarMainActivity, headers: Int, count: Int) =
        AppRun.waitUntil { fragment(main).progressBar.visibility == View.GONE && list(main).adapter?.itemCount == headers + count }

    /** Taps entry [index] (after [headers] header rows) and follows to the screen it opens. */
    fun <T : Activity> openEntry(main: TabBarMainActivity, headers: Int, index: Int, type: Class<T>): T {
        AppRun.waitUntil { fragment(main).progressBar.visibility == View.GONE && (list(main).adapter?.itemCount ?: 0) > headers + index }
        MainTabs.tapRow(list(main), headers + index)
        return MainTabs.next(main, type)
    }

    /** Picks the paper-trading hopper in the top menu's simulators list. */
    fun pickPaperKraken(main: TabBarMainActivity) = pick(main, "Paper Kraken", R.id.simulatorsButton)

    /** Picks the hopper called [name] in the top menu's list that [listButton] shows. */
    fun pick(main: TabBarMainActivity, name: String, listButton: Int = R.id.yourHoppersButton) {
        tap(R.id.openTopMenuButton)
        tap(listButton)
        val picker = view<RecyclerView>(R.id.cyvaToRecyclerView)!!
        fun shows(row: Int) = picker.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<TextView>(R.id.cyvaToNameText)?.text?.toString() == name
        var row = -1
        AppRun.waitUntil { row = (0 until (picker.adapter?.itemCount ?: 0)).firstOrNull { picker.scrollToPosition(it); AppRun.idle(); shows(it) } ?: -1; row >= 0 }
        MainTabs.tapRow(picker, row)
        AppRun.waitUntil { fragment(main).hopperNameText.text.toString() == name }
    }

    /** A finger tap on a list row where the screen listens to touches. */
    fun touch(row: android.view.View, list: RecyclerView) {
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
        AppRun.idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Confirms the question dialog, then closes the result dialog. */
    fun confirmAndClose(result: Int = R.id.pelmelixSuccessAlertButton) {
        tap(R.id.pelmelixQuestionAlertPositiveButton)
        AppRun.waitUntil { shown(result) }
        tap(result)
    }
}
