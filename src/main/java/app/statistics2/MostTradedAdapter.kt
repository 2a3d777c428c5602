/*
 * Shows coins in a RecyclerView with each coin's name, percent and trade count. The adapter
 * inflates one row layout per holder, the holder resolves its three TextViews once in init, and
 * binding copies the fields of the CoinTradeInfo at that position into them.
 */
package app.statistics2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.trade.CoinTradeInfo

import com.mellavel.R

/**
 * The row count and the bound values are read from items on each call, so a change to the list's
 * contents shows only after the adapter is notified.
 */
class MostTradedAdapter(val items: List<CoinTradeInfo>) : RecyclerView.Adapter<MostTradedAdapter.MostTradedHolder>() {
    override fun onBindViewHolder(holder: MostTradedHolder, position: Int) {
        holder.nameText.text = items[position].coinName
        holder.percentText.text = items[position].percent
        holder.amountText.text = items[position].numberOfTrade
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MostTradedHolder {
        // The parent is passed so the row's layout params are applied, and attachToRoot is false
        // because RecyclerView adds the row itself.
        return MostTradedHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.positions_statistics_most_traded_coin_single_row, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MostTradedHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView
        val percentText: TextView
        val amountText: TextView

        init {
            nameText = itemView.findViewById(R.id.mostTradedCoinNameText)
            percentText = itemView.findViewById(R.id.mostTradedCoinPercentText)
            amountText = itemView.findViewById(R.id.tradeAmountText)
        }
    }
}
