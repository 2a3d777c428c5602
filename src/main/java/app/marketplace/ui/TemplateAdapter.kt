/*
 * Lists templates in the same row layout as the marketplace list, but fills only the name and
 * logo. The rating, price and vote count views are hidden on every bind. Tapping a row hands the
 * template to the hosting TemplateConfigMainActivity tagged "userTemplate". Recycling clears that
 * click.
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
import unnamed.Template

class TemplateAdapter(val context: Context, var templates: MutableList<Template>): RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    fun replaceTemplates(list: MutableList<Template>)
    {
        templates = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val marketTemplate = templates[position]
        if(holder is TemplateItemViewHolder)
        {
            // The context must be a TemplateConfigMainActivity, or the cast throws when a row is
            // tapped.
            holder.itemView.setOnClickListener {
                (context as TemplateConfigMainActivity).openTemplateDetail("userTemplate", marketTemplate)
            }
            holder.nameText.text = marketTemplate.name

            val logo = marketTemplate.logo
            if(logo != null)
            {
                // Relative logo paths are resolved against the image CDN
                if(!logo.contains("https"))
                {
                    // Any logo lacking the text https gets the CDN prefix, so "a.png" loads the
                    // bots image path ending in /a.png. A logo containing https anywhere is loaded
                    // as given.
                    val url = "https://cdn.botplatform.example/images/bots/$logo"
                    Picasso.get().load(url).into(holder.image)
                }
                else
                {
                    Picasso.get().load(logo).into(holder.image)
                }
            }
            else
            {
                // With no logo, any pending load into this reused view is cancelled and the image
                // is cleared. This keeps a late load or an earlier row's logo from showing here.
                Picasso.get().cancelRequest(holder.image)
                holder.image.setImageDrawable(null)
            }

            holder.priceText.text = "-"

            // INVISIBLE hides these views but keeps their space in the layout. The price text set
            // just above is therefore never visible.
            holder.ratingBar.visibility = View.INVISIBLE
            holder.priceText.visibility = View.INVISIBLE
            holder.rateCountText.visibility = View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent, false)
        return TemplateItemViewHolder(v)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Dropping the listener keeps the recycled view from holding a reference to the template
        // it last showed.
        holder.itemView.setOnClickListener(null)
    }

    class TemplateItemViewHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val nameText: TextView = view.findViewById(R.id.itemName)
        val ratingBar: RatingBar = view.findViewById(R.id.marketplaceItemRatingBar)
        val priceText: TextView = view.findViewById(R.id.itemPrice)
        val rateCountText: TextView = view.findViewById(R.id.itemRateCount)
        val image: ImageView = view.findViewById(R.id.itemImage)

        val context: Context = view.context
    }
}
