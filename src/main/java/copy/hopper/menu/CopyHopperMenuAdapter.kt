package copy.hopper.menu

import app.info.InfoItem

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

import java.util.ArrayList

class CopyHopperMenuAdapter(val context: Context, val items: ArrayList<InfoItem>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When this is null, row taps do nothing.
     */
    var onItemClickListener: ((Int) -> Unit)? = null

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CopyHopperCellViewHolder) {
            val item = items[position]
            holder.bind(context, item, position)
            // The listener receives the position captured when the row was bound.
            holder.itemView.setOnClickListener {
                onItemClickListener?.invoke(position)
            }
        }
    }

    /**
     * There is only one view type, so viewType is ignored. attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CopyHopperCellViewHolder(inflater.inflate(R.layout.copy_hopper_menu_cell_single_row, parent, false))
    }
}
