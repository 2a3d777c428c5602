/*
 * Shows each DetailItem's text in its own row of a RecyclerView. The list is a fixed val and has
 * no update method, so showing different items requires a new adapter.
 */
package app.subscription

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.subscriptiondata.DetailItem
import com.mellavel.R

class SubscriptionDetailAdapter(val items: List<DetailItem>) : RecyclerView.Adapter<SubscriptionDetailAdapter.DetailViewHolder>() {

    class DetailViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.explanationText)
    }

    override fun onBindViewHolder(holder: DetailViewHolder, position: Int) {
        // Only the item's text field is displayed. Any other fields of DetailItem are not shown.
        holder.text.text = items[position].text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.subscription_detail_single_row, parent, false)
        return DetailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
