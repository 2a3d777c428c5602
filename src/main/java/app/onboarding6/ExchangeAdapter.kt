/*
 * Shows a list of exchanges followed by one extra official-partner row. getItemViewType gives the
 * exchange type to indexes inside the list and the partner type to the final position.
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills only exchange rows,
 * through bindExchange, and leaves the partner row as inflated.
 */
package app.onboarding6

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.exchange.ExchangeViewHolder
import app.exchange.OfficialPartnerViewHolder
import app.viewtypes.ExchangeViewType
import com.mellavel.R
import unnamed.Exchange

class ExchangeAdapter(val context: Context, val exchanges: List<Exchange>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // One more than the list size. With 3 exchanges, positions 0–2 are exchanges and 3 is the
        // partner row. An empty list still yields the single partner row at position 0, since 0 <=
        // -1 is false.
        return exchanges.count() + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position <= exchanges.count() - 1)
        {
            return ExchangeViewType.EXCHANGE_VIEW_HOLDER.value
        }
        return ExchangeViewType.PARTNER_VIEW_HOLDER.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if(viewType == ExchangeViewType.EXCHANGE_VIEW_HOLDER.value) {

            val exchangeCellContainer = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_connect_exchange_single_row_cell, parent, false)
            return ExchangeViewHolder(exchangeCellContainer)
        }
        if(viewType == ExchangeViewType.PARTNER_VIEW_HOLDER.value) {

            val partnerCellContainer = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_connect_exchange_official_partner_single_row_cell, parent, false)
            return OfficialPartnerViewHolder(partnerCellContainer)
        }

        // Any other view type falls back to an exchange cell, so a holder is always returned.
        val exchangeCellContainer = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_connect_exchange_single_row_cell, parent, false)
        return ExchangeViewHolder(exchangeCellContainer)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is ExchangeViewHolder -> {

                // Guards the list lookup so an exchange holder at the final position cannot index
                // past the end.
                if(position <= this.exchanges.count() - 1) {

                    val exchangeRecord = exchanges[position]
                    holder.bindExchange(this.context, position, exchangeRecord)
                }
            }
            is OfficialPartnerViewHolder -> {


            }
            else -> {

            }
        }
    }
}
