package holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * Every id below must exist in the inflated layout. A missing one makes construction throw.
 */
class EditHopperViewHolder (view: View): RecyclerView.ViewHolder(view)  {
    val mainText: TextView = view.findViewById(R.id.prideNexMainText)
    val valueText: TextView = view.findViewById(R.id.prideNexValueText)
    val infoImage: ImageView = view.findViewById(R.id.prideNexInfoImage)
    val secondaryIcon: ImageView = view.findViewById(R.id.imageView77)
    val context: Context = view.context
}
