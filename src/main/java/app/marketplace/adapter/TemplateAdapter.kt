/*
 * Binds MarketplaceTemplate items into the shared marketplace row layout, showing name, logo,
 * price, vote count and a star rating. onCreateViewHolder inflates each row into an ItemHolder,
 * and onBindViewHolder fills it from items at that position and sets a tap listener. That listener
 * sends the item, tagged "mainTemplate", to the hosting MarketplaceAllItemsActivity. updateItems
 * replaces the list and rebinds all rows, and onViewRecycled removes the listener so an idle row
 * keeps no item.
 */
package app.marketplace.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.MarketplaceAllItemsActivity
import com.squareup.picasso.Picasso

import unnamed.MarketplaceTemplate

class TemplateAdapter (val context: Context, var items : List<MarketplaceTemplate>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (holder) {
            is ItemHolder -> {
                holder.itemView.setOnClickListener {
                    this.onItemClick(item, it)
                }
                holder.nameView.text = item.name
                // A null vote count shows as "(0)"; twelve votes show as "(12)".
                holder.rateCountView.text = "(" + (item.totalVotes ?: 0) + ")"
                // Picasso loads the logo asynchronously, and a new request into the same ImageView
                // cancels the earlier one, so a recycled row is not handed the previous item's
                // logo late.
                Picasso.get()
                    .load(item.logo).
                    into(holder.imageView)
                // Null or exactly "0.00" shows the free label; any other text is prefixed with the
                // currency and a space.
                if(item.price != null && item.price != "0.00"){
                    holder.priceView.text = item.priceCurrency + " " + item.price
                }else {
                    holder.priceView.text = context.getString(R.string.free)
                }
                // Only a known count of zero forces an empty bar; a null count falls through to
                // the rating branch, so null votes with rating 4 still show four stars.
                if(item.totalVotes != null && item.totalVotes.toInt() == 0){
                    holder.ratingBar.rating = 0F
                }else{
                    val rate = item.rating?.toDouble()
                    val answer = rate
                    // Five stars with a step of 1 snaps the bar to whole stars, so a rating of 3.6
                    // appears as four.
                    holder.ratingBar.numStars = 5
                    holder.ratingBar.stepSize = 1F
                    // A null rating shows zero stars.
                    holder.ratingBar.rating = answer?.toFloat() ?: 0F
                }
            }
        }

    }

    private fun onItemClick(item: MarketplaceTemplate, view: View) {
        // The context must be a MarketplaceAllItemsActivity, or a tap throws ClassCastException.
        val ca = (context as MarketplaceAllItemsActivity)
        ca.openItemDetail("mainTemplate", item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent,
            false)
        return ItemHolder(view)
    }

    /**
     * Swaps the list and redraws every row; bindings read items by position, so the count and rows
     * always come from the current list.
     */
    fun updateItems(list: List<MarketplaceTemplate>) {
        this.items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // holder for a single marketplace item row
    class ItemHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.itemName)
        val ratingBar: RatingBar = itemView.findViewById(R.id.marketplaceItemRatingBar)
        val priceView: TextView = itemView.findViewById(R.id.itemPrice)
        val rateCountView: TextView = itemView.findViewById(R.id.itemRateCount)
        val imageView: ImageView = itemView.findViewById(R.id.itemImage)
        val context = itemView.context
    }

    /**
     * Clearing the listener drops the captured item while the row waits for reuse.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Clear click listener
        holder.itemView.setOnClickListener(null)
    }

}
