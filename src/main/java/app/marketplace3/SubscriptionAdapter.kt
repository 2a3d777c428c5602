/*
 * Lists every SubscriptionItem as a row of title, description, currency, amount and duration text,
 * with artwork chosen purely by row position. A tap passes only that position to openSubscription,
 * which maps rows 0, 1 and 2 to fixed subscription keys, logs an analytics event and opens
 * SubscriptionDetailActivity. Item contents never reach the detail screen, so list order must
 * match the explorer, adventure and hero order for title, artwork and destination to agree.
 */
package app.marketplace3

import app.analytics.AnalyticsTracker
import app.percentage.SubscriptionItem
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.subscription_detail.SubscriptionDetailActivity

class SubscriptionAdapter(
    val context: Context,
    val items: List<SubscriptionItem>
) : RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder>() {
    class SubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = itemView.findViewById(R.id.subscriptionImage)
        val title: TextView = itemView.findViewById(R.id.titleSubscription)
        val description: TextView = itemView.findViewById(R.id.descriptionSubscription)
        val currency: TextView = itemView.findViewById(R.id.currencySubscription)
        val amount: TextView = itemView.findViewById(R.id.amountSubscription)
        val duration: TextView = itemView.findViewById(R.id.durationSubscription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_single_row_item, parent, false)
        return SubscriptionViewHolder(view)
    }

    override fun getItemCount(): Int {
        // No cap here: each item gets a row.
        return items.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        val item = items[position]
        val context = this.context
        holder.title.text = item.title
        holder.currency.text = item.currency
        holder.amount.text = item.amount
        holder.duration.text = item.duration
        holder.description.text = item.description
        // Positions 0, 1 and 2 map to explorer, adventurer and hero artwork. Later rows have
        // their artwork cleared.
        when (position) {
            0 -> holder.image.setBackgroundResource(R.drawable.app_explorer)
            1 -> holder.image.setBackgroundResource(R.drawable.app_adventurer)
            2 -> holder.image.setBackgroundResource(R.drawable.app_hero)
            else -> holder.image.setBackgroundResource(0)
        }
        // The position captured at bind time decides the destination; row 0 always opens
        // "explorer" regardless of its title.
        holder.itemView.setOnClickListener { view -> openSubscription(context, position, view) }
    }

    companion object {
        /**
         * Each of positions 0 to 2 logs "subscription_from_list_selected" with a display label and
         * sends a lowercase key under "selectedSubscription"; for example, position 1 logs
         * "Adventure" and sends "adventure". Any other position matches no branch, so nothing is
         * logged and the intent is built but never started.
         */
        fun openSubscription(
            context: Context,
            position: Int,
            view: View
        ) {
            // Created once before the branch, so each case only adds its extra and flag before
            // starting it.
            val intent = Intent(context, SubscriptionDetailActivity::class.java)
            when (position) {
                0 -> {
                    AnalyticsTracker.getInstance().logEvent(
                        "subscription_from_list_selected",
                        mapOf("Subscription" to "Explorer")
                    )
                    intent.putExtra("selectedSubscription", "explorer")
                    // REORDER_TO_FRONT brings an existing SubscriptionDetailActivity forward
                    // rather than creating another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(intent)
                }

                1 -> {
                    AnalyticsTracker.getInstance().logEvent(
                        "subscription_from_list_selected",
                        mapOf("Subscription" to "Adventure")
                    )
                    intent.putExtra("selectedSubscription", "adventure")
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(intent)
                }

                2 -> {
                    AnalyticsTracker.getInstance().logEvent(
                        "subscription_from_list_selected",
                        mapOf("Subscription" to "Hero")
                    )
                    intent.putExtra("selectedSubscription", "hero")
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(intent)
                }
            }
        }
    }
}
