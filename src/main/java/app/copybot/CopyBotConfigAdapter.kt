/*
 * Drives a fixed four-row RecyclerView: row 0 is a name cell, rows 1 and 2 are switch cells and
 * row 3 is a sell-stop cell. getItemViewType maps each position to a CopyBotCellType view type.
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder picks the bind
 * call by the holder's class. Only switch cells get the position, since they are the one type that
 * fills two rows. onViewRecycled clears each holder's root click listener so a reused row keeps no
 * handler from an earlier binding.
 */
package app.copybot

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.copybot.celltype.CopyBotCellType
import app.copybot.sellstop.CopyBotNameViewHolder
import app.copybot.sellstop.CopyBotSwitchCell
import app.copybot.sellstop.SellStopViewHolder
import com.mellavel.R

class CopyBotConfigAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // The count is fixed, so adding a row also means changing the positions in
        // getItemViewType.
        return 4
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                CopyBotCellType.REGULAR_VIEW_HOLDER.viewType
            }
            3 -> {
                CopyBotCellType.SELL_STOP_VIEW_HOLDER.viewType
            }
            else -> {
                // Positions 1 and 2, and any other value, land here; for example, position 2 gets
                // the switch type.
                CopyBotCellType.SWITCH_VIEW_HOLDER.viewType
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CopyBotNameViewHolder) {
            holder.bind(context)
        } else if (holder is CopyBotSwitchCell) {
            holder.bind(context, position)
        } else if (holder is SellStopViewHolder) {
            holder.bind(context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == CopyBotCellType.REGULAR_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_bot_config_regular_cell_single_row,
                parent,
                false
            )
            return CopyBotNameViewHolder(view)
        } else if (viewType == CopyBotCellType.SWITCH_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_bot_config_switch_cell_single_row,
                parent,
                false
            )
            return CopyBotSwitchCell(view)
        } else if (viewType == CopyBotCellType.SELL_STOP_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_bot_config_sell_stop_cell_single_row,
                parent,
                false
            )
            return SellStopViewHolder(view)
        }
        // An unknown view type falls back to the name cell, so a holder is always returned.
        val view = LayoutInflater.from(context).inflate(
            R.layout.copy_bot_config_regular_cell_single_row,
            parent,
            false
        )
        return CopyBotNameViewHolder(view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Every holder type gets the same reset, so its listener is set again on the next bind.
        if (holder is CopyBotNameViewHolder) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is CopyBotSwitchCell) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is SellStopViewHolder) {
            holder.rootView.setOnClickListener(null)
        }
    }
}
