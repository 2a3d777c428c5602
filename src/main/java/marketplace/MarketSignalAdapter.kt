/*
 * Displays a list of market signals as tappable rows and sends a tap to the hosting screen's
 * signal detail. onCreateViewHolder inflates one row layout and keeps its views in
 * SignalViewHolder. onBindViewHolder fills those views from the signal at that position and
 * attaches the click handler, and onViewRecycled removes that handler again. The context passed in
 * must be a SignalConfigMainActivity, because the click handler casts it to that type.
 */
package marketplace

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.signal_config.signal_config_main.SignalConfigMainActivity
import com.squareup.picasso.Picasso
import unnamed.MarketSignal

class MarketSignalAdapter(
    val context: Context,
    var signals: List<MarketSignal>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return signals.size
    }

     class SignalViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.itemName)as TextView
        val ratingBar: RatingBar = view.findViewById(R.id.marketplaceItemRatingBar) as RatingBar
        val priceText: TextView = view.findViewById(R.id.itemPrice) as TextView
        val rateCountText: TextView = view.findViewById(R.id.itemRateCount) as TextView
        val imageView: ImageView = view.findViewById(R.id.itemImage)as ImageView
        val context = view.context
    }

    /**
     * Rows show no rating. The count text is cleared and the bar is made invisible rather than
     * gone, so it still takes up its space in the layout, and the price slot shows a fixed string
     * instead of a price.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val signal = signals[position]
        if (holder is SignalViewHolder) {
            holder.itemView.setOnClickListener {
                onSignalClicked(signal, it)
            }

            holder.nameText.text = signal.name
            holder.rateCountText.text = ""
            Picasso.get().load(signal.logo).into(holder.imageView)

            holder.priceText.text = context.getString(R.string.signal)
            holder.ratingBar.visibility = View.INVISIBLE
        }
    }

    /**
     * The signal is captured when the row is bound, so a tap opens the item that was bound to that
     * row.
     */
    fun onSignalClicked(item: MarketSignal, v: View) {
        (context as SignalConfigMainActivity).openSignalDetail(item)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
         val myView = LayoutInflater.from(parent.context)
            .inflate(R.layout.marketplace_items_single_row, parent, false)
        return SignalViewHolder(myView)

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.setOnClickListener(null)
    }
}
