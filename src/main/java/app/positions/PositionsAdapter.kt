/*
 * Shows one positions list as a RecyclerView. The first row is always a menu. Every tab except
 * orders then has a filter or search row, and each list entry gets a row after those headers.
 * getItemCount and getItemViewType work out this layout from selectedFilter, and
 * onCreateViewHolder inflates the layout that matches each view type. onBindViewHolder turns a row
 * position back into a list index by subtracting the header count, binds the entry and attaches
 * click listeners that lead to onEntryClick; onEntryClick repeats the same offset and passes the
 * entry to the fragment's detail screen. onViewRecycled takes listeners off rows as they leave the
 * screen.
 */
package app.positions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory
import app.hopper.ui.PositionsDashboardFragment as PositionsFragment
import app.positions2.OrderFilterViewHolder as FilterViewHolder
import app.positions2.OrderSearchViewHolder as HistoryFilterViewHolder
import app.positions2.TradeHistoryViewHolder as HistoryViewHolder
import app.positions2.PositionsFilterViewHolder as MenuViewHolder
import app.positions2.OpenPositionViewHolder
import app.positions2.OrderViewHolder
import app.positions2.HopperSignallerViewHolder as OutputMenuViewHolder
import app.positions2.ReservedViewHolder
import app.positions2.OrderSortViewHolder as ShortFilterViewHolder
import app.positions2.ShortPositionViewHolder
import app.analytics.HopperSession
import types.PositionTab as PositionsFilter
import types.OrderFilterType as PositionsOrder
import types.ViewHolderType as PositionsViewType
import unnamed.HopperOrder
import unnamed.HopperPosition
import unnamed.HopperReserved
import unnamed.HopperShortPosition
import app.ui.utils.FocusHelper

/**
 * The constructor inputs are read-only properties, so the tab, the sort or search mode and the
 * data reference stay fixed for the adapter's lifetime. For the five list tabs, data is cast to
 * MutableList<*>, so anything that is not a list throws ClassCastException the first time the
 * count or a row is read. cellScrollPositions holds one horizontal offset per adapter position,
 * and open-position rows use it to restore their scroll.
 */
class PositionsAdapter(
    val data: Any,
    val layoutMode: Int,
    val selectedOrder: PositionsOrder,
    val selectedFilter: PositionsFilter,
    val cellScrollPositions: Array<Int>,
    val fragment: PositionsFragment
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var enabled: Boolean = false

    /**
     * Bind attaches listeners whose closures capture this adapter, the holder and the fragment.
     * Removing them here means a recycled view cannot react to a scroll or click until it is bound
     * to a new row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Filter rows get no listener from this adapter, so there is nothing to remove.
        if (holder is FilterViewHolder) {
            return
        }
        if (holder is OpenPositionViewHolder) {
            // The scroll listener reports to the fragment using the position captured when the row
            // was bound. If it stayed attached, a recycled view would keep reporting under that
            // stale position.
            holder.view.findViewById<HorizontalScrollView>(R.id.openPositionHorizontalScrollView).setOnScrollChangeListener(null)
            holder.view.setOnClickListener(null)
        } else if (holder is OrderViewHolder) {
            holder.view.setOnClickListener(null)
        } else if (holder is ShortPositionViewHolder) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is ReservedViewHolder) {
            holder.view.setOnClickListener(null)
        } else if (holder is OutputMenuViewHolder) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is HistoryViewHolder) {
            holder.rootView.setOnClickListener(null)
        }
    }

    // Entries start after the menu row (orders) or after the menu and filter rows (all other lists).
    fun onEntryClick(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Every branch follows the same pattern. It checks the holder class, subtracts the header
        // rows, checks the index against the list bounds, and opens the detail screen only if the
        // item has the expected type. Callers pass holder.adapterPosition, which RecyclerView sets
        // to -1 when the row has no current position. On open positions that gives index -3, so
        // the click is dropped. Position 2 gives index 0, the first entry.
        if (viewHolder is OpenPositionViewHolder) {
            val list = data as MutableList<*>
            val index = position - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperPosition) {
                    fragment.openPositionDetail(entry)
                }
            }
        } else if (viewHolder is OrderViewHolder) {
            val list = data as MutableList<*>
            // The orders tab has only the menu row above its entries, so the offset here is 1.
            // Position 1 maps to the first order.
            val index = position - 1
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperOrder) {
                    fragment.openPositionDetail(entry)
                }
            }
        } else if (viewHolder is ShortPositionViewHolder) {
            val list = data as MutableList<*>
            val index = position - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperShortPosition) {
                    fragment.openPositionDetail(entry)
                }
            }
        } else if (viewHolder is ReservedViewHolder) {
            val list = data as MutableList<*>
            val index = position - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperReserved) {
                    fragment.openPositionDetail(entry)
                }
            }
        } else if (viewHolder is HistoryViewHolder) {
            val list = data as MutableList<*>
            val index = position - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperTradeHistory) {
                    fragment.openPositionDetail(entry)
                }
            }
        }
    }

    /**
     * The count is the number of header rows plus the list size, so an empty list still shows its
     * menu and filter rows. For example, three open positions give 5 rows, and three orders give
     * 4. These header counts must match the offsets in onBindViewHolder and onEntryClick, or rows
     * will bind the wrong entry. Any other tab shows just the menu row and never reads data.
     */
    override fun getItemCount(): Int {
        when (this.selectedFilter) {
            PositionsFilter.OPENPOSITIONS -> {
                return 2 + (this.data as MutableList<*>).size
            }
            PositionsFilter.ORDERS -> {
                return (this.data as MutableList<*>).size + 1
            }
            PositionsFilter.SHORTPOSITIONS -> {
                return 2 + (this.data as MutableList<*>).size
            }
            PositionsFilter.RESERVEDPOSITIONS -> {
                return 2 + (this.data as MutableList<*>).size
            }
            PositionsFilter.HISTORY -> {
                return 2 + (this.data as MutableList<*>).size
            }
            else -> {
                return 1
            }
        }
    }

    /**
     * Position 0 is always the menu. Open and reserved positions share the plain filter row, while
     * short positions and history each use their own filter row type. Orders go straight from the
     * menu to entries. On positions 0, 1 and 3 of the history tab this returns the menu, history
     * filter and history entry types. An unlisted tab returns 0, and onCreateViewHolder falls back
     * to a menu row for any type it does not match.
     */
    override fun getItemViewType(position: Int): Int {
        when (this.selectedFilter) {
            PositionsFilter.OPENPOSITIONS -> {
                return when {
                    (position == 0) -> {
                        PositionsViewType.MENU_VIEW_HOLDER.value
                    }
                    position == 1 -> {
                        PositionsViewType.FILTER_VIEW_HOLDER.value
                    }
                    else -> {
                        PositionsViewType.OPEN_VIEW_HOLDER.value
                    }
                }
            }
            PositionsFilter.ORDERS -> {
                return when {
                    (position == 0) -> {
                        PositionsViewType.MENU_VIEW_HOLDER.value
                    }
                    else -> {
                        PositionsViewType.ORDER_VIEW_HOLDER.value
                    }
                }
            }
            PositionsFilter.SHORTPOSITIONS -> {
                return when {
                    (position == 0) -> {
                        PositionsViewType.MENU_VIEW_HOLDER.value
                    }
                    position == 1 -> {
                        PositionsViewType.SHORT_FILTER_VIEW_HOLDER.value
                    }
                    else -> {
                        PositionsViewType.SHORT_VIEW_HOLDER.value
                    }
                }
            }
            PositionsFilter.RESERVEDPOSITIONS -> {
                return when {
                    (position == 0) -> {
                        PositionsViewType.MENU_VIEW_HOLDER.value
                    }
                    position == 1 -> {
                        PositionsViewType.FILTER_VIEW_HOLDER.value
                    }
                    else -> {
                        PositionsViewType.RESERVED_VIEW_HOLDER.value
                    }
                }
            }
            PositionsFilter.HISTORY -> {
                return when {
                    (position == 0) -> {
                        PositionsViewType.MENU_VIEW_HOLDER.value
                    }
                    position == 1 -> {
                        PositionsViewType.HISTORY_FILTER_VIEW_HOLDER.value
                    }
                    else -> {
                        PositionsViewType.HISTORY_VIEW_HOLDER.value
                    }
                }
            }
            else -> return 0
        }
    }

    /**
     * Rows are told apart by holder class rather than by view type. Entry rows compute their list
     * index from holder.adapterPosition instead of the position parameter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MenuViewHolder) {
            holder.refresh()
            // The open count is added to the label only when the session has a hopper. Otherwise
            // the label keeps whatever the holder already shows.
            if (HopperSession.getInstance().hopper != null) {
                holder.openText.text = this.fragment.getString(R.string.open) + " (" + HopperSession.getInstance().openPositionCount + ")"
            }
        } else if (holder is FilterViewHolder) {
            // The holder was given selectedOrder when it was created. It is set again here because
            // a recycled holder may have been created under a different adapter, and
            // applyFilterSelection then updates the row to match.
            holder.selectedFilter = this.selectedOrder
            holder.applyFilterSelection()
            if (this.selectedOrder == PositionsOrder.SEARCH) {
                // The plain filter row serves both the open and the reserved tab, so either tab
                // can put focus on its search bar.
                if (this.selectedFilter == PositionsFilter.OPENPOSITIONS || this.selectedFilter == PositionsFilter.RESERVEDPOSITIONS) {
                    try {
                        val text: EditText = holder.searchBar
                        // The focus request is posted so it runs after the current layout pass,
                        // when the search bar is attached. Any exception thrown while scheduling
                        // it is printed and ignored, so binding still finishes.
                        text.post {
                            FocusHelper.requestFocusSafely(text)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else if (holder is ShortFilterViewHolder) {
            holder.selectedOrder = this.selectedOrder
            holder.applySelection()
            // Unlike the plain filter row, this row gets its sort state through selectedOrder and
            // applySelection, and search focus applies only on the short-positions tab.
            if (this.selectedOrder == PositionsOrder.SEARCH && this.selectedFilter == PositionsFilter.SHORTPOSITIONS) {
                try {
                    val text: EditText = holder.searchBar
                    text.post {
                        FocusHelper.requestFocusSafely(text)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (holder is HistoryFilterViewHolder) {
            // The history filter row receives no selection state here. Only the search bar focus
            // is handled, in search mode on the history tab.
            if (this.selectedOrder == PositionsOrder.SEARCH && this.selectedFilter == PositionsFilter.HISTORY) {
                try {
                    val text: EditText = holder.searchBar
                    text.post {
                        FocusHelper.requestFocusSafely(text)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (holder is OpenPositionViewHolder) {
            val list = this.data as MutableList<*>
            // Two header rows come before open positions, so adapter position 2 binds entry 0.
            val index = holder.adapterPosition - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperPosition) {
                    holder.bind(entry, this.fragment)
                    // Each horizontal scroll of this row's scroll view is reported to the fragment
                    // with the row's bound position and the new offset.
                    holder.view.findViewById<HorizontalScrollView>(R.id.openPositionHorizontalScrollView).setOnScrollChangeListener { _, scrollX, _, _, _ ->
                        this.fragment.setItemHeight(position, scrollX)
                    }
                    // The scroll view and both data layouts lead to the same handler. Each
                    // listener reads adapterPosition when the click happens, so a row that has
                    // moved since binding still opens its current entry.
                    holder.view.findViewById<HorizontalScrollView>(R.id.openPositionHorizontalScrollView).setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                    holder.view.findViewById<ConstraintLayout>(R.id.openPositionVersionTwoDataConstraintLayout).setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                    holder.view.findViewById<ConstraintLayout>(R.id.openPositionEmptyConstraintLayout).setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                }
            }
            // Restore the horizontal scroll offset remembered for this row.
            val cellScrollPosition: Int = this.cellScrollPositions[holder.adapterPosition]
            // This runs whether or not an entry was bound. Because the scroll listener above is
            // already attached, restoring an offset that differs from the current one calls the
            // listener once and reports the restored value back to the fragment.
            holder.view.findViewById<HorizontalScrollView>(R.id.openPositionHorizontalScrollView).scrollX = cellScrollPosition
        } else if (holder is OrderViewHolder) {
            val list = this.data as MutableList<*>
            // Orders have only the menu row above them, so the offset is 1 here instead of 2.
            val index = holder.adapterPosition - 1
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperOrder) {
                    holder.bind(entry)
                    holder.view.setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                }
            }
        } else if (holder is ShortPositionViewHolder) {
            val list = this.data as MutableList<*>
            // Short positions sit below the menu and their own sort row, so position 2 maps to
            // index 0, as on the open-positions tab.
            val index = holder.adapterPosition - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperShortPosition) {
                    holder.bind(entry)
                    holder.rootView.setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                }
            }
        } else if (holder is ReservedViewHolder) {
            val list = this.data as MutableList<*>
            // Reserved positions sit below the menu and the shared filter row, so the offset is 2.
            val index = holder.adapterPosition - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperReserved) {
                    holder.bind(entry)
                    holder.view.setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                }
            }
        } else if (holder is OutputMenuViewHolder) {
            // This row binds no entry. It only gets a click listener that passes its current
            // adapter position to onEntryClick.
            holder.rootView.setOnClickListener {
                onEntryClick(holder, holder.adapterPosition)
            }
        } else if (holder is HistoryViewHolder) {
            val list = this.data as MutableList<*>
            // History entries sit below the menu and the history filter row, so position 2 binds
            // the first trade.
            val index = holder.adapterPosition - 2
            if (index >= 0 && index < list.size) {
                val entry = list[index]
                if (entry is HopperTradeHistory) {
                    holder.bind(entry)
                    holder.rootView.setOnClickListener {
                        onEntryClick(holder, holder.adapterPosition)
                    }
                }
            }
        }
    }

    /**
     * Each view type has its own layout and holder class. The three filter holders also receive
     * selectedOrder at creation, which gives them their starting state before binding runs. Views
     * are inflated with attachToRoot false, because RecyclerView attaches rows itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == PositionsViewType.MENU_VIEW_HOLDER.value) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_menu_items_single_row, parent, false)
            return MenuViewHolder(view, this.layoutMode, this.fragment)
        } else if (viewType == PositionsViewType.FILTER_VIEW_HOLDER.value) {
            val view2: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_filter_single_row, parent, false)
            return FilterViewHolder(view2, this.selectedOrder, this.fragment)
        } else if (viewType == PositionsViewType.SHORT_FILTER_VIEW_HOLDER.value) {
            val view3: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_short_filter_single_row, parent, false)
            return ShortFilterViewHolder(view3, this.selectedOrder, this.fragment)
        } else if (viewType == PositionsViewType.HISTORY_FILTER_VIEW_HOLDER.value) {
            val view4: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_history_filter_single_row, parent, false)
            return HistoryFilterViewHolder(view4, this.selectedOrder, this.fragment)
        } else if (viewType == PositionsViewType.OPEN_VIEW_HOLDER.value) {
            val view5: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_open_single_row, parent, false)
            return OpenPositionViewHolder(view5, this.fragment)
        } else if (viewType == PositionsViewType.ORDER_VIEW_HOLDER.value) {
            val view6: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_order_single_row, parent, false)
            return OrderViewHolder(view6, this.fragment)
        } else if (viewType == PositionsViewType.SHORT_VIEW_HOLDER.value) {
            val view7: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_short_single_row, parent, false)
            return ShortPositionViewHolder(view7, this.fragment)
        } else if (viewType == PositionsViewType.RESERVED_VIEW_HOLDER.value) {
            val view8: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_reserved_single_row, parent, false)
            return ReservedViewHolder(view8, this.fragment)
        } else if (viewType == PositionsViewType.OUTPUT_MENU_VIEW_HOLDER.value) {
            val view9: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_output_menu_single_row, parent, false)
            return OutputMenuViewHolder(view9, this.fragment)
        } else if (viewType == PositionsViewType.HISTORY_VIEW_HOLDER.value) {
            val view10: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_history_single_row, parent, false)
            return HistoryViewHolder(view10, this.fragment)
        }
        // A view type that matches none of the branches above, such as the 0 that getItemViewType
        // returns for an unlisted tab, still gets a menu row instead of an exception.
        val view11: View = LayoutInflater.from(parent.context).inflate(R.layout.positions_menu_items_single_row, parent, false)
        return MenuViewHolder(view11, this.layoutMode, this.fragment)
    }
}
