/*
 * Lists coin holdings in a RecyclerView, one row per CoinHolding showing its name and amount. Each
 * holder finds its two TextViews once when it is built, and binding writes the item at the given
 * position into them.
 */
package app.statistics2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.trade.CoinHolding

import com.mellavel.R

class WalletAdapter(val items: List<CoinHolding>) : RecyclerView.Adapter<WalletAdapter.WalletHolder>() {
    override fun onBindViewHolder(holder: WalletHolder, position: Int) {
        holder.coinText.text = items[position].coinName
        holder.amountText.text = items[position].coinAmount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletHolder {
        // The parent supplies the layout params, and attachToRoot is false because RecyclerView
        // attaches the row itself.
        return WalletHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.positions_statistics_wallet_single_row, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class WalletHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coinText: TextView = itemView.findViewById(R.id.coinText)
        val amountText: TextView = itemView.findViewById(R.id.amountText)
    }
}
