package app.dallabex

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.dallabex.celltype.DallaBexCellType
import app.dallabex.sellstop.DallaBexNameViewHolder
import app.dallabex.sellstop.DallaBexSwitchCell
import app.dallabex.sellstop.SellStopViewHolder
import com.mellavel.R

class DallaBexConfigAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // Fixed at four rows. This count must stay in step with the position mapping in
        // getItemViewType.
        return 4
    }

    /**
     * Row 0 is the name cell, rows 1 and 2 are switch cells, and row 3 is the sell stop cell.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                DallaBexCellType.REGULAR_VIEW_HOLDER.viewType
            }
            3 -> {
                DallaBexCellType.SELL_STOP_VIEW_HOLDER.viewType
            }
            else -> {
                DallaBexCellType.SWITCH_VIEW_HOLDER.viewType
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DallaBexNameViewHolder) {
            holder.bind(context)
        } else if (holder is DallaBexSwitchCell) {
            // Switch cells get the position because rows 1 and 2 share one holder type and differ
            // only by index.
            holder.bind(context, position)
        } else if (holder is SellStopViewHolder) {
            holder.bind(context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == DallaBexCellType.REGULAR_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_bot_config_regular_cell_single_row,
                parent,
                false
            )
            return DallaBexNameViewHolder(view)
        } else if (viewType == DallaBexCellType.SWITCH_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_bot_config_switch_cell_single_row,
                parent,
                false
            )
            return DallaBexSwitchCell(view)
        } else if (viewType == DallaBexCellType.SELL_STOP_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_bot_config_sell_stop_cell_single_row,
                parent,
                false
            )
            return SellStopViewHolder(view)
        }
        // Unknown view types fall back to the name cell, so this never returns without a holder.
        val view = LayoutInflater.from(context).inflate(
            R.layout.copy_bot_config_regular_cell_single_row,
            parent,
            false
        )
        return DallaBexNameViewHolder(view)
    }

    /**
     * Clears click listeners so a reused holder does not keep the one set for its previous row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is DallaBexNameViewHolder) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is DallaBexSwitchCell) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is SellStopViewHolder) {
            holder.rootView.setOnClickListener(null)
        }
    }
}
