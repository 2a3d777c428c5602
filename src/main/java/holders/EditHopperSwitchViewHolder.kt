package holders

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * All three ids must exist in the inflated layout, or construction throws.
 */
class EditHopperSwitchViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val mainText: TextView = view.findViewById(R.id.prideNexSwitchMainText)
    val toggle: Switch = view.findViewById(R.id.prideNexSwitch)
    val infoImage: ImageView = view.findViewById(R.id.prideNexSwitchInfoImage)
}
