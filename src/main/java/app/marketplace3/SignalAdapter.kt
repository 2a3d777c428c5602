/*
 * Binds the first three entries of a MarketItem list into rows that show a name, a per-trade
 * percentage and the item logo twice, once as loaded and once cropped to a circle by
 * TemplateAdapter.CircleTransformation. Tapping a bound row goes through a companion helper that
 * logs an analytics event with the item id and name, then opens SignalDetailActivity with that id.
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
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.signal_detail.SignalDetailActivity
import com.squareup.picasso.Picasso
import unnamed.MarketItem

class SignalAdapter(val items: List<MarketItem>, val context: Context) :
    RecyclerView.Adapter<SignalAdapter.SignalViewHolder>() {
    class SignalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.topSignalTitle)
        val percentage: TextView = itemView.findViewById(R.id.hopperPercentageTextView)
        val image: ImageView = itemView.findViewById(R.id.signalImage)
        val cornerImage: ImageView = itemView.findViewById(R.id.signalCornerImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignalViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_top_signals_single_row_item, parent, false)
        // This listener opens the detail screen with no id; onBindViewHolder replaces it with an
        // item-specific one, since a view holds only one click listener.
        view.setOnClickListener { view1 -> openSignalDetailFromParent(parent, view1) }
        return SignalViewHolder(view)
    }

    /**
     * Caps the row count at three: five items give 3, two give 2, an empty list gives 0, so
     * onBindViewHolder only receives positions below the cap.
     */
    override fun getItemCount(): Int {
        val signals = items.take(3)
        return signals.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SignalViewHolder, position: Int) {
        val item = items[position]
        val ctx = context
        holder.title.text = item.name
        holder.percentage.text = item.lanveZoPerTrade
        Picasso.get()
            .load(item.logo)
            .into(holder.image)
        Picasso.get()
            .load(item.logo)
            .transform(TemplateAdapter.CircleTransformation())
            .into(holder.cornerImage)
        // The lambda captures this position's item, so a recycled holder gets a listener for its
        // new item on every bind.
        holder.itemView.setOnClickListener { view -> openSignalDetail(item, ctx, view) }
    }

    companion object {
        /**
         * A missing id or name is logged as an empty string, while the "signalID" extra carries
         * the raw id.
         */
        private fun openSignalDetail(marketItem: MarketItem, context: Context, view: View) {
            val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance()
            val params = mapOf(
                "SignalId" to (marketItem.id ?: ""),
                "SignalName" to (marketItem.name ?: ""),
            )
            analyticsTracker.logEvent("signal_from_list_selected", params)
            val intent = Intent(context, SignalDetailActivity::class.java)
            intent.putExtra("signalID", marketItem.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }

        private fun openSignalDetailFromParent(parent: ViewGroup, view: View) {
            val newIntent = Intent(parent.context, SignalDetailActivity::class.java)
            parent.context.startActivity(newIntent)
        }
    }
}
