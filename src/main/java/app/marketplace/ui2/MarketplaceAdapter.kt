/*
 * Shows a fixed list of TextTriple entries as marketplace rows, each with a name, a price and a
 * rate count. onCreateViewHolder inflates a row and attaches a click listener, the view holder
 * caches the three text views, and onBindViewHolder fills them for each position. The list is set
 * once in the constructor.
 */
package app.marketplace.ui2

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model5.TextTriple
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.template_detail.TemplateDetailActivity

class MarketplaceAdapter(val data: List<TextTriple>) : RecyclerView.Adapter<MarketplaceAdapter.ItemViewHolder>() {

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The triple's first value goes to the name, its third to the rate count and its second to
        // the price.
        holder.nameView.text = data[position].first
        holder.rateCountView.text = data[position].third
        holder.priceView.text = data[position].second
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent, false)

        // The intent carries no row data, so every row opens the same template detail screen;
        // REORDER_TO_FRONT brings an existing instance forward instead of starting a new one.
        rowView.setOnClickListener { view ->
            val intentTemplate = Intent(parent.context, TemplateDetailActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            parent.context.startActivity(intentTemplate)
        }

        return ItemViewHolder(rowView)
    }

    override fun getItemCount(): Int = data.size

    /**
     * Views are looked up once per holder, so recycled rows rebind without new findViewById calls.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.itemName)
        val rateCountView: TextView = view.findViewById(R.id.itemRateCount)
        val priceView: TextView = view.findViewById(R.id.itemPrice)
    }
}
