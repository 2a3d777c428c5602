/*
 * Lists exchanges as rows showing the name, a logo that Picasso loads from a URL built from the
 * exchange key, and a partner label made visible for a fixed set of keys. Tapping a row logs an
 * analytics event and stores the exchange, its key and the row's current logo bitmap in the shared
 * ExchangeSession. It then hides the tutorial if the host is CreateHopperChooseExchangeActivity
 * and starts the purpose activity. Click listeners are attached in onBindViewHolder and removed in
 * onViewRecycled.
 */
package app.chooseexchange

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.session.ExchangeSession
import com.mellavel.R
import com.mellavel.screens.create_hopper.choose_exchange.CreateHopperChooseExchangeActivity
import com.mellavel.screens.create_hopper.hopper_purpose.CreateHopperHopperPurposeActivity
import com.squareup.picasso.Picasso
import unnamed.Exchange

class ChooseExchangeAdapter(val context: Context, val exchanges:
                             List<Exchange>) : RecyclerView.Adapter<ChooseExchangeAdapter.ExchangeViewHolder>() {

    /**
     * Looks up the row's views once when the row is inflated, so binding a reused row does not
     * search the view tree again.
     */
    class ExchangeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val exchangeText = view.findViewById(R.id.createHopperExchangeText) as TextView
        val exchangeImage = view.findViewById(R.id.createHopperExchangeImage) as ImageView
        val officialPartnerText = view.findViewById(R.id.officialPartnerText) as TextView
        val context = view.context
    }

    override fun getItemCount(): Int {
        return this.exchanges.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExchangeViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.create_hopper_choose_exchange_cell_single_row, parent,
                        false)

        return ExchangeViewHolder(view)
    }

    override fun onViewRecycled(holder: ExchangeViewHolder) {
        super.onViewRecycled(holder)

        // Drops the lambda that holds the previously bound exchange; onBindViewHolder attaches a
        // new one when the row is reused.
        holder.itemView.setOnClickListener(null)
    }

    override fun onBindViewHolder(holder: ExchangeViewHolder, position: Int) {
        val exchange = exchanges.get(position)
        holder.exchangeText.text = exchange.name

        // Picasso loads the image asynchronously, so a quick tap can happen before the logo is set
        // in the ImageView.
        Picasso.get()
                .load("https://cdn.vendor.example/images/" +
                        (exchange.exchangeKey ?: "") +
                        "_logo.png")
                .into(holder.exchangeImage)

        // The official partner label is shown only for these exchanges
        if ((exchange.exchangeKey ?: "") != "huobi" &&
                (exchange.exchangeKey ?: "") != "hitbtc" &&
                (exchange.exchangeKey ?: "") != "bitpanda" &&
                (exchange.exchangeKey ?: "") != "okex" &&
                (exchange.exchangeKey ?: "") != "bitvavo" &&
                (exchange.exchangeKey ?: "") != "exmo") {
            // INVISIBLE rather than GONE keeps the label's space, so every row has the same
            // layout; a null key also takes this branch.
            holder.officialPartnerText.visibility = View.INVISIBLE
        } else {
            holder.officialPartnerText.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            this.selectExchange(exchange, this, it)
        }
    }

    private fun selectExchange(item: Exchange, thisObj: ChooseExchangeAdapter, view: View) {
        AnalyticsTracker.instance.logEvent("exchange_selected_create_hopper", mapOf("ExchangeName" to (item.name ?: "")))
        val intent = Intent(thisObj.context, CreateHopperHopperPurposeActivity::class.java)
        ExchangeSession.getInstance().exchange = item
        ExchangeSession.getInstance().label = item.exchangeKey
        // Reads the bitmap from the tapped row's ImageView; the safe cast gives null if the image
        // has not loaded yet or the drawable is not a BitmapDrawable.
        ExchangeSession.getInstance().logo = (view.findViewById<ImageView>(R.id.createHopperExchangeImage).drawable as? BitmapDrawable)?.bitmap
        // Brings an existing instance of the purpose activity to the front instead of creating a
        // new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        if (thisObj.context is CreateHopperChooseExchangeActivity) {
            (thisObj.context as CreateHopperChooseExchangeActivity).hideExchangeTutorial()
        }

        thisObj.context.startActivity(intent)
    }
}
