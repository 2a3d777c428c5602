/*
 * Binds MarketSignal items into the shared marketplace row layout, showing each signal's name,
 * logo and subscription fee. onCreateViewHolder inflates each row into an ItemHolder, and
 * onBindViewHolder fills it from items at the position. A tap on a bound row starts
 * SignalDetailActivity for that signal's id, using the row's own context. updateItems replaces the
 * list and rebinds every row, and onViewRecycled clears the tap listener so a row waiting for
 * reuse holds no signal.
 */
package app.marketplace.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.MarketplaceAllItemsActivity
import com.mellavel.screens.main_tab.marketplace.signal_detail.SignalDetailActivity
import com.squareup.picasso.Picasso

import unnamed.MarketSignal

class UserSignalAdapter (val context: Context, var items : List<MarketSignal>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (holder) {
            is ItemHolder -> {
                holder.itemView.setOnClickListener {
                    this.onItemClick(item, it)
                }
                holder.nameView.text = item.name
                // Picasso loads asynchronously and cancels any earlier request into this
                // ImageView, so a recycled row does not later receive the previous signal's logo.
                Picasso.get()
                    .load(item.logo).
                    into(holder.imageView)
                // The fee is compared as text: null or exactly "0.00" shows the free label,
                // otherwise currency and fee are joined, e.g. "EUR" and "9.00" give "EUR 9.00".
                if (item.subscription_fee != null && item.subscription_fee != "0.00") {
                    holder.priceView.text = item.subscriptionFeeCurrency + " " + item.subscription_fee
                } else {
                    holder.priceView.text = context.getString(R.string.free)
                }
                holder.itemView.setOnClickListener {
                    openSignalDetail(holder, item, it)
                }
            }
        }

    }

    private fun onItemClick(item: MarketSignal, view: View) {
        val ca = (context as MarketplaceAllItemsActivity)
        ca.openItemDetail("userSignal", item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent,
            false)
        return ItemHolder(view)
    }

    /**
     * Replaces the list wholesale; notifyDataSetChanged rebinds all visible rows instead of
     * diffing.
     */
    fun updateItems(list: List<MarketSignal>) {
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

    private fun openSignalDetail(holder: RecyclerView.ViewHolder, item: MarketSignal, it: View?) {
        // Rows come only from onCreateViewHolder as ItemHolder, so this cast holds and gives
        // access to the row's context.
        holder as ItemHolder

        val intent = Intent(holder.context, SignalDetailActivity::class.java)
        // REORDER_TO_FRONT brings an already running SignalDetailActivity in the task to the front
        // instead of stacking another; the signalID extra tells it which signal to show.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("signalID", item.signalId)
        holder.context.startActivity(intent)
    }

    /**
     * The listener captures the bound signal, so it is removed while the row is idle.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Clear click listener
        holder.itemView.setOnClickListener(null)
    }
}
