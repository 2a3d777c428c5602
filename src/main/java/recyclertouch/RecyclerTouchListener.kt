/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks, passing the touched
 * child view and its adapter position; a GestureDetector classifies the touch events.
 */
package recyclertouch

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerTouchListener(context: Context?, recyclerView: RecyclerView, val listener: RecyclerTouchListener.OnItemClickListener?) : RecyclerView.OnItemTouchListener{

    interface OnItemClickListener{

        fun onItemClick(view: View?, position: Int )
        fun onItemLongPress(view: View?, position: Int )
    }

    // Single taps are reported from onInterceptTouchEvent, long presses from here.
    var gestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {

        // Returning true makes gestureDetector.onTouchEvent return true on a tap's finger-up,
        // which is the signal onInterceptTouchEvent checks for.
        override fun onSingleTapUp(e: MotionEvent) : Boolean {
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null && listener != null) {
                listener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child))
            }

        }
    })

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {

        val childView = rv.findChildViewUnder(e.x, e.y)

        // The detector is only fed when a child is under the touch and a listener exists.
        // Returning true consumes the tap, while all other events return false and pass through to
        // the RecyclerView.
        if(childView != null && listener != null && gestureDetector.onTouchEvent(e)){

            listener.onItemClick(childView, rv.getChildAdapterPosition(childView))

            return true
        }

        return false
    }

}
