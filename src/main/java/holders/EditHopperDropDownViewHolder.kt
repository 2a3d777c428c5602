package holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * Every id below must exist in the inflated layout. A missing one throws while the holder is
 * constructed.
 */
class EditHopperDropDownViewHolder (view: View): RecyclerView.ViewHolder(view) {
    val valueText: TextView = view.findViewById(R.id.prideNexDropDownCellValueText)
    val mainText: TextView = view.findViewById(R.id.prideNexDropDownCellMainText)
    val infoImage: ImageView = view.findViewById(R.id.prideNexDropDownCellInfoImage)
    val icon: ImageView = view.findViewById(R.id.prideNexDropDownCellIcon)
    val extraText: TextView = view.findViewById(R.id.textView58)
    /**
     * Taken once from the row view.
     */
    val context: Context = view.context
}
