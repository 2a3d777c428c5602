/*
 * Wraps a row view that has no child views to bind.
 */
package holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View): RecyclerView.ViewHolder(view)  {
}
