/*
 * Turns single taps on RecyclerView rows into ItemTapCallback calls that receive the row view and
 * its adapter position. Events over a child are passed to a GestureDetector whose listener reports
 * only a single tap-up as handled. When it does, the callback fires.
 */
package app.trademodels

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerTapListener(context: Context?, private val callback: ItemTapCallback?) :
    RecyclerView.OnItemTouchListener {
    var gestureDetector: GestureDetector

    init {
        gestureDetector = GestureDetector(context, SingleTapListener())
    }

    override fun onInterceptTouchEvent(rv: RecyclerView,
                                       e: MotionEvent): Boolean {
        val child: View? = rv.findChildViewUnder(e.x, e.y)
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            callback.onItemClick(child, rv.getChildAdapterPosition(child))

        }
        // Always returns false so the listener never takes over the gesture, and the rows' own
        // touch handling and scrolling still get the events.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, motionEvent: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    interface ItemTapCallback {
        fun onItemClick(v: View?, position: Int)
    }

    internal class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    }
}
