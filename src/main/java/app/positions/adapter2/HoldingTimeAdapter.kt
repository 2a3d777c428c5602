/*
 * Shows a list of CoinBalance entries in a RecyclerView, one inflated row per entry holding a
 * 1-based rank, the coin and its balance.
 */
package app.positions.adapter2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.balance.CoinBalance

import com.mellavel.R

/**
 * Item count and binding both read this list directly, so the rows always match its size and
 * order.
 */
class HoldingTimeAdapter(val holdingTimes: List<CoinBalance>) : RecyclerView.Adapter<HoldingTimeAdapter.HoldingTimeViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HoldingTimeViewHolder {

        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.positions_holding_time_single_row, viewGroup, false)
        return HoldingTimeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return holdingTimes.size
    }

    class HoldingTimeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val numberText: TextView = view.findViewById(R.id.numberText)
        val coinText: TextView = view.findViewById(R.id.coinText)
        val balanceText: TextView = view.findViewById(R.id.balanceText)
    }

    override fun onBindViewHolder(holder: HoldingTimeViewHolder, position: Int) {
        holder.coinText.text = this.holdingTimes[position].coin
        holder.balanceText.text = this.holdingTimes[position].balance
        // Positions start at 0, so the first row shows "1".
        holder.numberText.text = (position + 1).toString()

    }

}
