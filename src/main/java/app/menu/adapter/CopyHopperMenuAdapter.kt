package app.menu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.copyhopper.CopyHopperCellHolder
import com.mellavel.R
import rating.option.CopyHopperMenuItem

class CopyHopperMenuAdapter(
    val context: Context,
    val list: ArrayList<CopyHopperMenuItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any holder that is not a CopyHopperCellHolder is left unbound.
        when (holder) {
            is CopyHopperCellHolder -> {
                holder.bind(context, list[position], position)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.copy_hopper_menu_cell_single_row, parent, false
        )
        // This adapter has one view type, so every holder is a CopyHopperCellHolder and always
        // takes the bind branch.
        return CopyHopperCellHolder(view)
    }
}
