package holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * The layout must contain the title text id, or construction throws.
 */
class EditHopperCellViewHolder(view: View): RecyclerView.ViewHolder(view)  {
    val titleText: TextView = view.findViewById(R.id.prideNexCellTitleText)
}
