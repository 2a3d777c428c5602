/*
 * Binds a fixed list of SummaryItem values to rows of the shared marketplace item layout, one row
 * per item, copying name, rate count and price into the row's text views unchanged. The list is
 * kept as given, so the row count follows its size, and nothing here tells the view to redraw when
 * the list changes.
 */
package marketplace2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import marketplacemodels.SummaryItem

class ItemSummaryAdapter (val context: Context, val items: List<SummaryItem>) : RecyclerView.Adapter<ItemSummaryAdapter.ItemSummaryViewHolder>(){
    class ItemSummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.itemName)
        val rateCountView: TextView = view.findViewById(R.id.itemRateCount)
        val priceView: TextView = view.findViewById(R.id.itemPrice)
    }

    override fun onBindViewHolder(holder: ItemSummaryViewHolder, position: Int) {
        holder.nameView.text = items[position].name
        holder.rateCountView.text = items[position].rateCount
        holder.priceView.text = items[position].price
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemSummaryViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent, false)
        return ItemSummaryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
