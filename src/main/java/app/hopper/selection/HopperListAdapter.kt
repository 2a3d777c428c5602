/*
 * Shows a filter header row at position 0, followed by one row per hopper, so every position above
 * 0 maps to hoppers index position - 1. onCreateViewHolder picks the holder from getItemViewType,
 * and onBindViewHolder fills it. Tapping an eligible hopper row stores it in the shared
 * HopperSession, updates MarketUtils, dismisses the owning fragment and then runs its callback.
 */
package app.hopper.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.filter.HopperFilter
import app.hopper.filter.ViewType
import app.selecthopper.SelectHopperDialogFragment
import app.selecthopperholders.HopperFilterViewHolder
import app.selecthopperholders.SelectHopperViewHolder
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import unnamed.Exchange
import unnamed.Hopper

class HopperListAdapter(
    val context: Context,
    val hoppers: MutableList<out Hopper?>,
    val selectedOrder: HopperFilter,
    val fragment: SelectHopperDialogFragment,
    val exchanges: List<Exchange>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

     private fun onHopperClicked(position: Int, view: View) {
         // Subtracts one for the header row, using the position captured when the row was bound;
         // for example, adapter position 3 reads hoppers[2].
         val selectedHopper = hoppers.get(position - 1)

         // Market maker and exchange arbitrage hoppers are never selected, and neither is one with
         // no name and no exchange; a null entry fails the last test, so tapping it does nothing.
         if (selectedHopper?.botType != HopperBotType.MARKET_MAKER_HOPPER &&
             selectedHopper?.botType != HopperBotType.EXCHANGE_ARBITRAGE_HOPPER &&
             (selectedHopper?.name != null || selectedHopper?.exchange != null)
         ) {
             // Set the selected hopper as the currently loaded hopper
             HopperSession.getInstance().hopper = selectedHopper

             // Update the MarketUtils with the updated selected hopper
             MarketUtils.setSelectedPair(selectedHopper.id ?: "")
             // The fragment is dismissed before its callback runs, so the callback already sees
             // the new session hopper.
             fragment.dismiss()
             fragment.callback.invoke()
         }
     }

    override fun getItemCount(): Int {
        // One extra row for the filter header; an empty list still yields a single row.
        return hoppers.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return ViewType.FILTER_VIEW_HOLDER.value
        }
        return ViewType.REGULAR_VIEW_HOLDER.value
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HopperFilterViewHolder) {
            holder.updateSelection()
            // When the search filter is active, the header's search bar takes focus so typing goes
            // straight to it.
            if (selectedOrder == HopperFilter.SEARCH) {
                holder.searchBar.requestFocus()
            }
        } else if (holder is SelectHopperViewHolder) {

            // While the session has no assets, the row is left unbound and gets no click listener.
            if(HopperSession.getInstance().getAssets() == null) return
            val hopper = hoppers.get(position - 1)
            holder.bindHopper(hopper, context, exchanges)

            holder.itemView.setOnClickListener { onHopperClicked(position, it) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var v: View

        if (viewType == ViewType.FILTER_VIEW_HOLDER.value) {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.select_hopper_filter_single_row, parent, false)
            return HopperFilterViewHolder(v, selectedOrder, fragment)
        } else if (viewType == ViewType.REGULAR_VIEW_HOLDER.value) {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.select_hopper_single_row_cell, parent, false)
            return SelectHopperViewHolder(v)
        }
        v = LayoutInflater.from(parent.context)
            .inflate(R.layout.select_hopper_single_row_cell, parent, false)
        return SelectHopperViewHolder(v)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is SelectHopperViewHolder) {
            // Dropping the listener and the tags adapter keeps a recycled holder from acting on or
            // showing the previous hopper until it is bound again.
            holder.itemView.setOnClickListener(null)
            holder.tagsRecyclerView.swapAdapter(null, true)
        }
    }
}
