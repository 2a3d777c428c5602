/*
 * Feeds a RecyclerView one row per Hopper in the list, inflating a single-row cell layout and
 * letting each HopperCellHolder bind itself from the context, its position and the whole list. The
 * cast in onBindViewHolder holds because onCreateViewHolder only ever creates HopperCellHolder.
 */
package app.hopperselection

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.hoppercell.HopperCellHolder

import com.mellavel.R

import unnamed.Hopper

class HopperSelectionAdapter(val context: Context, val hoppers: List<Hopper>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return hoppers.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as HopperCellHolder
        holder.bind(context, position, hoppers)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.copy_hopper_select_hopper_hopper_cell_single_row, parent, false)
        return HopperCellHolder(layout)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if(holder is HopperCellHolder) {
            // Clears the click listener on clickView so a recycled cell has no handler until it is
            // bound again.
            holder.clickView.setOnClickListener(null)
        }
    }

}
