/*
 * Binds a list of MarketSignal entries into RecyclerView marketplace rows. Each row shows the
 * name, a price or a free label, the vote count, the logo and a five-star rating. updateSignals
 * replaces the whole list and redraws every row. Each bind sets a click listener that opens
 * SignalDetailActivity with the signal's id, and recycling a row clears that listener.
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

class SignalAdapter(context: Context, items:List<MarketSignal>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list that getItemCount and onBindViewHolder read. It is reassigned wholesale and never
     * edited in place here.
     */
    var signals = items
    val context: Context

    init {
        this.context = context
    }

    override fun getItemCount(): Int {
        return this.signals.size
    }

    fun updateSignals(list:List<MarketSignal>) {
        this.signals = list
        // Redraws every row, since no finer change is reported.
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = this.signals[position]

        if (holder is SignalViewHolder) {
            (holder as RecyclerView.ViewHolder).itemView.setOnClickListener {
                var marketplaceAllItemsActivity: MarketplaceAllItemsActivity
                marketplaceAllItemsActivity = context as MarketplaceAllItemsActivity

                marketplaceAllItemsActivity.openItemDetail("mainTemplate",item)
            }
            holder.nameView.text = item.name
            holder.priceView.text = item.subscriptionFeeCurrency + " " + item.subscription_fee
            // A null vote count renders as "(0)".
            holder.rateCountView.text = "("+(item.totalVotes ?: 0)+")"
            Picasso.get().load(item.logo).into(holder.imageView)
            // Only a null fee or the exact text "0.00" counts as free. Any other text, such as
            // "5.00", shows as the currency, a space and the fee.
            if(item.subscription_fee != null && item.subscription_fee != "0.00"){
                holder.priceView.text = item.subscriptionFeeCurrency + " " + item.subscription_fee;
            }else{
                holder.priceView.text= this.context.getString(R.string.free)
            }
            // Zero votes give an empty bar. Null votes fall into the else branch, where a null
            // rating also gives 0.
            if(item.totalVotes?.toInt() == 0){
                holder.ratingBar.rating = 0.0f
            }else{
                val rating = item.rating?.toDouble()
                holder.ratingBar.numStars = 5
                holder.ratingBar.stepSize = 1.0f
                holder.ratingBar.rating = rating?.toFloat() ?: 0.0f
            }
            // REORDER_TO_FRONT brings an already running detail activity forward instead of
            // stacking a new one.
            holder.itemView.setOnClickListener {
                val intent = Intent(holder.context, SignalDetailActivity::class.java)
                intent.putExtra("signalID", item.signalId)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                holder.context.startActivity(intent)
            }
        }

    }

    /**
     * Every row uses one layout and one holder class, so the holder check in onBindViewHolder
     * always passes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_items_single_row,parent,false)
        return SignalViewHolder(view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Dropping the listener releases the closure that holds the old item until the row is
        // bound again.
        holder.itemView.setOnClickListener(null)
    }

    /**
     * Finds the child views once, when the row is created, so each bind reuses them.
     */
    class SignalViewHolder(view: View): RecyclerView.ViewHolder(view){
        val nameView: TextView = view.findViewById(R.id.itemName)
        val priceView: TextView = view.findViewById(R.id.itemPrice)
        val ratingBar: RatingBar = view.findViewById(R.id.marketplaceItemRatingBar)
        val imageView: ImageView = view.findViewById(R.id.itemImage)
        val context = view.context
        val rateCountView:TextView = view.findViewById(R.id.itemRateCount)
    }
}
