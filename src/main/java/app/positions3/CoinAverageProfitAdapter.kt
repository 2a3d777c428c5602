/*
 * Lists CoinBalance entries in a RecyclerView, one row per entry, showing a rank, the coin and its
 * balance text. Each row is inflated from the holding-time single-row layout. The view holder
 * looks up its three text views once, so binding only sets text on views it already holds.
 */
package app.positions3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.balance.CoinBalance

import com.mellavel.R

class CoinAverageProfitAdapter(
    val averageProfits: List<CoinBalance>
) : RecyclerView.Adapter<CoinAverageProfitAdapter.CoinAverageProfitViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinAverageProfitViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.positions_holding_time_single_row, parent, false)
        return CoinAverageProfitViewHolder(view)
    }

    override fun onBindViewHolder(holder: CoinAverageProfitViewHolder, position: Int) {
        holder.coinText.text = averageProfits[position].coin
        holder.balanceText.text = averageProfits[position].balance
        // The rank is the position plus one, so the first row shows 1 and the tenth shows 10.
        holder.numberText.text = (position + 1).toString()
    }

    override fun getItemCount(): Int = averageProfits.size

    class CoinAverageProfitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val numberText: TextView = view.findViewById(R.id.numberText)
        val coinText: TextView = view.findViewById(R.id.coinText)
        val balanceText: TextView = view.findViewById(R.id.balanceText)
    }
}
