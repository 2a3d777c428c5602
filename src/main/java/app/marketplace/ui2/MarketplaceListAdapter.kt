/*
 * Lists NameTriple entries as marketplace rows with the same layout and click behavior as
 * MarketplaceAdapter. Rows are inflated with a listener that opens the template detail screen, the
 * holder caches the name, rate count and price views, and binding copies each triple into them.
 * data is a var, so callers may swap the list, but they must then tell RecyclerView through one of
 * its notify methods.
 */
package app.marketplace.ui2

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model5.NameTriple
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.template_detail.TemplateDetailActivity

class MarketplaceListAdapter(var data: List<NameTriple>) : RecyclerView.Adapter<MarketplaceListAdapter.ListItemViewHolder>() {

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        // Order matters here: first is the name, third is the rate count and second is the price.
        holder.nameView.text = data[position].first
        holder.rateCountView.text = data[position].third
        holder.priceView.text = data[position].second
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent, false)

        // Nothing about the clicked position goes into the intent, so each row opens the same
        // screen; REORDER_TO_FRONT reuses an instance already in the task.
        rowView.setOnClickListener { view ->
            val intentTemplate = Intent(parent.context, TemplateDetailActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            parent.context.startActivity(intentTemplate)
        }

        return ListItemViewHolder(rowView)
    }

    override fun getItemCount(): Int = data.size

    /**
     * findViewById runs once per holder, and recycled rows reuse these references.
     */
    class ListItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.itemName)
        val rateCountView: TextView = view.findViewById(R.id.itemRateCount)
        val priceView: TextView = view.findViewById(R.id.itemPrice)
    }
}
