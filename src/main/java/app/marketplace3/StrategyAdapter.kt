/*
 * Shows at most three MarketItem entries as rows with a name, two copies of the logo (one made
 * circular by TemplateAdapter.CircleTransformation), a vote count and a five-star rating bar. Each
 * bind sets the row's click listener to openStrategyDetail, which logs an analytics event and
 * opens StrategyDetailActivity with the item's id.
 */
package app.marketplace3

import app.analytics.AnalyticsTracker
import android.annotation.SuppressLint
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
import com.mellavel.screens.main_tab.marketplace.strategy_detail.StrategyDetailActivity
import com.squareup.picasso.Picasso
import unnamed.MarketItem

class StrategyAdapter(val items: List<MarketItem>, val context: Context) :
    RecyclerView.Adapter<StrategyAdapter.StrategyViewHolder>() {
    class StrategyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.strategTitle)
        val rateCount: TextView = itemView.findViewById(R.id.strategyRateCountText)
        val priceText: TextView = itemView.findViewById(R.id.strategyPriceText)
        val image: ImageView = itemView.findViewById(R.id.strategyImage)
        val cornerImage: ImageView = itemView.findViewById(R.id.strategyCornerImage)
        val ratingBar: RatingBar = itemView.findViewById(R.id.strategyDetailSingleRowRatingBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StrategyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.marketplace_best_rated_strategy_single_row,
                parent, false
            )
        return StrategyViewHolder(view)
    }

    /**
     * Only the first three items get rows; an empty list yields 0 rows.
     */
    override fun getItemCount(): Int {
        val strategies = items.take(3)
        return strategies.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: StrategyViewHolder, position: Int) {
        val item = items[position]
        val context = this.context
        holder.title.text = item.name
        // This text is always overwritten by one of the two vote branches below.
        holder.rateCount.text = item.rating
        Picasso.get()
            .load(item.logo)
            .into(holder.image)
        Picasso.get()
            .load(item.logo)
            .transform(TemplateAdapter.CircleTransformation())
            .into(holder.cornerImage)
        val totalVotes = item.totalVotes
        // A vote count that converts to zero shows "0" with an empty bar and skips the star setup;
        // any other count, including a missing one, takes the else branch.
        if (totalVotes != null && totalVotes.toInt() == 0) {
            holder.ratingBar.rating = 0.0f
            holder.rateCount.text = "0"
        } else {
            // Example: totalVotes 12 and rating "4.0" give "(12)" with four of five stars; a null
            // totalVotes shows "(0)" and a null rating falls back to "0.0".
            holder.rateCount.text = "(" + (item.totalVotes ?: 0) + ")"
            holder.ratingBar.numStars = 5
            holder.ratingBar.stepSize = 1.0f
            // The rating string must parse as a float, or toFloat throws NumberFormatException
            // during binding.
            holder.ratingBar.rating = (item.rating ?: "0.0").toFloat()
        }

        holder.itemView.setOnClickListener { view -> openStrategyDetail(item, context, view) }
    }

    companion object {
        fun openStrategyDetail(
            marketItem: MarketItem,
            context: Context,
            view: View
        ) {
            val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance()
            val params = mapOf(
                "StrategyId" to (marketItem.id ?: ""),
                "StrategyName" to (marketItem.name ?: ""),
            )
            // Logs the id and name, with empty strings for nulls, under the event
            // "subscription_from_list_selected".
            analyticsTracker.logEvent("subscription_from_list_selected", params)
            val intent = Intent(context, StrategyDetailActivity::class.java)
            intent.putExtra("strategyID", marketItem.id)
            // REORDER_TO_FRONT brings an existing StrategyDetailActivity in the task forward
            // instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }
    }
}
