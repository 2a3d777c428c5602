/*
 * Binds MarketStrategy entries into the same marketplace row layout that SignalAdapter uses. The
 * price is drawn from price and priceCurrency. updateStrategies replaces the list and redraws
 * every row. The final click listener opens StrategyDetailActivity with the strategy's id, and
 * recycling a row clears that listener.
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
import com.mellavel.screens.main_tab.marketplace.strategy_detail.StrategyDetailActivity
import com.squareup.picasso.Picasso
import unnamed.MarketStrategy

class StrategyAdapter(context: Context, items:List<MarketStrategy>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read by getItemCount and onBindViewHolder. It is only swapped as a whole by
     * updateStrategies.
     */
    var strategies = items
    val context: Context

    init {
        this.context = context
    }

    override fun getItemCount(): Int {
        return this.strategies.size
    }

    fun updateStrategies(list:List<MarketStrategy>) {
        this.strategies = list
        // Marks the whole data set as changed, so every visible row is bound again.
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = this.strategies[position]

        if (holder is StrategyViewHolder) {
            (holder as RecyclerView.ViewHolder).itemView.setOnClickListener {
                var marketplaceAllItemsActivity: MarketplaceAllItemsActivity
                marketplaceAllItemsActivity = context as MarketplaceAllItemsActivity

                marketplaceAllItemsActivity.openItemDetail("marketStrategy",item)
            }
            holder.nameView.text = item.name
            holder.priceView.text = item.priceCurrency + " " + item.price
            // A null totalVotes shows as "(0)".
            holder.rateCountView.text = "("+(item.totalVotes ?: 0)+")"
            Picasso.get().load(item.logo).into(holder.imageView)
            // A null price or exactly "0.00" shows the free string; other text, such as "12.50",
            // shows as currency then price.
            if(item.price != null && item.price != "0.00"){
                holder.priceView.text = item.priceCurrency + " " + item.price;
            }else{
                holder.priceView.text= this.context.getString(R.string.free)
            }
            // Zero votes clear the bar. Otherwise the rating is drawn on five stars in whole
            // steps, and a null rating falls back to 0.
            if(item.totalVotes?.toInt() == 0){
                holder.ratingBar.rating = 0.0f
            }else{
                val rating = item.rating?.toDouble()
                holder.ratingBar.numStars = 5
                holder.ratingBar.stepSize = 1.0f
                holder.ratingBar.rating = rating?.toFloat() ?: 0.0f
            }

            // Starts the detail screen with the strategy id. REORDER_TO_FRONT reuses an already
            // running instance.
            holder.itemView.setOnClickListener {
                val intent = Intent(holder.context, StrategyDetailActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("strategyID", item.id)
                holder.context.startActivity(intent)
            }
        }

    }

    /**
     * Only StrategyViewHolder is ever created, which guarantees the type check in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_items_single_row,parent,false)
        return StrategyViewHolder(view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Releases the click closure that captured the previous item.
        holder.itemView.setOnClickListener(null)
    }

    /**
     * Looks up the row's child views once, at creation, for reuse on every bind.
     */
    class StrategyViewHolder(view: View): RecyclerView.ViewHolder(view){
        val nameView:TextView = view.findViewById(R.id.itemName)
        val priceView:TextView = view.findViewById(R.id.itemPrice)
        val ratingBar: RatingBar = view.findViewById(R.id.marketplaceItemRatingBar)
        val imageView:ImageView = view.findViewById(R.id.itemImage)
        val context = view.context
        val rateCountView:TextView = view.findViewById(R.id.itemRateCount)
    }
}
