/*
 * Shows marketplace templates as RecyclerView rows with name, vote count, logo, rating and a
 * placeholder price. The list is held by reference and replaced whole through replaceTemplates,
 * which redraws every row. Binding sets a click that hands the template to the hosting
 * TemplateConfigMainActivity. Recycling removes that click, so a reused row does not keep the old
 * template.
 */
package app.marketplace.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.template_config.template_config_main.TemplateConfigMainActivity
import com.squareup.picasso.Picasso
import unnamed.MarketTemplate

class MarketplaceAdapter(val context: Context, var templates: MutableList<MarketTemplate>): RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    /**
     * Replaces the reference rather than copying the items. notifyDataSetChanged then rebinds all
     * rows, since no diff is computed.
     */
    fun replaceTemplates(list: MutableList<MarketTemplate>)
    {
        templates = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val marketTemplate = templates[position]
        if(holder is MarketItemViewHolder)
        {
            // The adapter's context must be a TemplateConfigMainActivity, or the cast throws when
            // a row is tapped.
            holder.itemView.setOnClickListener {
                (context as TemplateConfigMainActivity).openTemplateDetail("mainTemplate", marketTemplate)
            }
            holder.nameText.text = marketTemplate.name
            // Null votes show as (0), and a value of 12 shows as (12).
            holder.rateCountText.text = "(" + (marketTemplate.totalVotes ?: "0") + ")"
            Picasso.get().load(marketTemplate.logo).into(holder.image)
            holder.priceText.text = "-"
            // A zero vote count only sets the rating to 0. Null votes go to the else branch and
            // show the stored rating.
            if(marketTemplate.totalVotes != null && marketTemplate.totalVotes!!.toInt() == 0)
            {
                holder.ratingBar.rating = 0f
            }
            else
            {
                holder.ratingBar.numStars = 5
                holder.ratingBar.stepSize = 1.0f
                // A null rating becomes 0.0. A non-null rating must parse as a float, or toFloat
                // throws.
                holder.ratingBar.rating = (marketTemplate.rating ?: "0.0").toFloat()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent, false)
        return MarketItemViewHolder(v)
    }

    /**
     * Clears the click so the recycled row no longer holds the closure over its last template.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.setOnClickListener(null)
    }

    class MarketItemViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val nameText: TextView = view.findViewById(R.id.itemName)
        val ratingBar: RatingBar = view.findViewById(R.id.marketplaceItemRatingBar)
        val priceText: TextView = view.findViewById(R.id.itemPrice)
        val rateCountText: TextView = view.findViewById(R.id.itemRateCount)
        val image: ImageView = view.findViewById(R.id.itemImage)

        val context: Context = view.context
    }
}
