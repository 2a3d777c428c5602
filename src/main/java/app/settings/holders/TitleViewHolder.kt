/*
 * RecyclerView holder that finds the title TextView once, when the row is created.
 */
package app.settings.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class TitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val titleText = view.findViewById(R.id.taTitleText) as TextView
}
