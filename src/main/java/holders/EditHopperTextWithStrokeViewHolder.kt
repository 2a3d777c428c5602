package holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * The layout must contain this text id, or construction throws.
 */
class EditHopperTextWithStrokeViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val cellText: TextView = view.findViewById(R.id.prideNexTextWithStrokeCellText)
}
