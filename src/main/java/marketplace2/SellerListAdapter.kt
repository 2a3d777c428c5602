/*
 * Lists marketplace sellers in rows of the shared item layout, showing name, rating, logo and
 * price, and opens a detail screen when a row is tapped. Binding reads the hosting activity's own
 * launch intent. The click handler uses that intent's marketplaceAllItemsType extra to decide
 * whether to open SignalDetailActivity for the tapped seller.
 */
package marketplace2

import android.app.Activity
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
import com.mellavel.screens.main_tab.marketplace.signal_detail.SignalDetailActivity
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketplaceSellerItem

class SellerListAdapter (val context: Context, val sellers: List<MarketplaceSellerItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    class SellerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.itemName)
        val rateCountView: TextView = view.findViewById(R.id.itemRateCount)
        val priceView: TextView = view.findViewById(R.id.itemPrice)
        val imageView: ImageView = view.findViewById(R.id.itemImage)
        val divider: View = view.findViewById(R.id.view35)
        val ratingBar: RatingBar = view.findViewById(R.id.marketplaceItemRatingBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SellerViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_items_single_row, parent, false)
        return SellerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return sellers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is SellerViewHolder -> {
                // The context must be an Activity; its launch intent is captured here for the
                // click handler.
                val intent = (context as Activity).intent
                holder.nameView.text = sellers[position].name
                // A rating count of 12 shows as "(12)".
                holder.rateCountView.text = "(" + sellers[position].ratingCount + ")"
                // A missing rating shows zero stars instead of leaving a recycled row's old value.
                if (sellers[position].rating != null) {
                    holder.ratingBar.rating = sellers[position].rating!!.toFloat()
                } else {
                    holder.ratingBar.rating = 0f
                }
                Picasso.get().load(sellers[position].logo).into(holder.imageView)

                // Only the final row hides its divider; with five sellers, position 4 hides it and
                // positions 0 to 3 show it. Both branches are set because rows are recycled.
                if (position == sellers.size - 1) {
                    holder.divider.visibility = View.GONE
                } else {
                    holder.divider.visibility = View.VISIBLE
                }

                // Only null or the exact text "0.00" counts as free; any other price is shown as
                // currency and price joined by a space, as in "USD 9.99".
                if (sellers[position].price == null || sellers[position].price == "0.00") {
                    holder.priceView.text = context.getString(R.string.free)
                } else {
                    holder.priceView.text = sellers[position].priceCurrency + " " + sellers[position].price
                }

                holder.itemView.setOnClickListener {
                    openSignalDetail(intent, context, this, position, it)
                }

            }
        }
    }

    companion object {
        private fun openSignalDetail(
            intent: Intent,
            context: Context,
            adapter: SellerListAdapter,
            position: Int,
            it: View?
        ) {
            // Only the signal, strategy and template types open the detail screen, passing the
            // seller id as signalID; any other or missing type makes the tap do nothing.
            when (intent.getStringExtra("marketplaceAllItemsType")) {
                "signal", "strategy", "template" -> {
                    val signalDetailIntent = Intent(context, SignalDetailActivity::class.java)
                    signalDetailIntent.putExtra("signalID", adapter.sellers[position].id)
                    // REORDER_TO_FRONT brings an existing detail activity forward instead of
                    // stacking another one.
                    signalDetailIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(signalDetailIntent)
                }
            }
        }
    }

}
