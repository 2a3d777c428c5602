/*
 * Binds Strategy items into the shared marketplace row layout, showing name, logo and price and
 * hiding the rating widgets. onCreateViewHolder inflates each row into an ItemHolder that also
 * exposes the card and divider views. onBindViewHolder fills the row, re-anchors the divider below
 * the card and sets a tap listener that sends the item, tagged "userStrategy", to the hosting
 * MarketplaceAllItemsActivity. The listener is replaced on each bind, and updateItems swaps the
 * list and redraws all rows.
 */
package app.marketplace.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.MarketplaceAllItemsActivity
import com.squareup.picasso.Picasso

import unnamed.Strategy

class UserStrategyAdapter (val context: Context, var items : List<Strategy>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (holder) {
            is ItemHolder -> {
                holder.nameView.text = item.name
                // Picasso loads asynchronously and cancels an earlier request into the same
                // ImageView, so rebinding a recycled row does not show a late logo from its
                // previous item.
                Picasso.get()
                    .load(item.logo).
                    into(holder.imageView)
                // Only a null price or the exact text "0.00" counts as free; anything else shows
                // currency, a space and the price.
                if (item.price != null && item.price != "0.00") {
                    holder.priceView.text = item.priceCurrency + " " + item.price
                } else {
                    holder.priceView.text = context.getString(R.string.free)
                }
                // Hidden on every bind because recycled rows keep earlier view state; GONE also
                // removes their space.
                holder.ratingBar.visibility = View.GONE
                holder.ratingBar.isEnabled = false
                holder.rateCountView.visibility = View.GONE
                holder.rateCountView.isEnabled = false
                // rating views are hidden, so anchor the divider below the card
                val params: ConstraintLayout.LayoutParams = holder.dividerView.layoutParams as ConstraintLayout.LayoutParams
                params.topToBottom = holder.cardView.id
                // Setting topToBottom alone does not trigger layout, so requestLayout makes the
                // new anchor take effect.
                holder.dividerView.requestLayout()
                // Each bind installs a fresh listener capturing the item now at this position, so
                // a reused row never opens the item it showed before.
                holder.itemView.setOnClickListener {
                    this.onItemClick(item, it)
                }
            }
        }
    }

    private fun onItemClick(item: Strategy, view: View) {
        // A context that is not a MarketplaceAllItemsActivity makes this cast throw on tap.
        val ca = (context as MarketplaceAllItemsActivity)
        ca.openItemDetail("userStrategy", item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent,
            false)
        return ItemHolder(view)
    }

    /**
     * notifyDataSetChanged rebinds all visible rows, so each one runs the divider re-anchoring
     * again.
     */
    fun updateItems(list: List<Strategy>) {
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
        val cardView: CardView = itemView.findViewById(R.id.cardView21)
        val dividerView: View = itemView.findViewById(R.id.view35)
        val context = itemView.context
    }
}
