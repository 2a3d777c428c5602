package app.stats.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats

class MostTradedAdapter(val context: Context, val stats: HopperStats): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    var totalTrades: Int = 0
    /**
     * Sorted by symbol, not by trade count, e.g. ["BTC","ETH"] becomes ["ETH","BTC"].
     */
    var sortedCoins = stats.mostTraded?.keys?.toTypedArray()?.sortedArrayDescending()
    /**
     * Keeps only coins with at least one trade.
     */
    var positiveTrades: Map<String, Int>? = stats.mostTraded?.filterValues { it > 0 }

    override fun getItemCount(): Int {
        // A null mostTraded map gives no rows.
        return positiveTrades?.size ?: 0
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MostTradedRowHolder) {
            val coinName = positiveTrades?.keys?.toTypedArray()?.get(position) // coin symbol
            val coinTotal = positiveTrades?.values?.toTypedArray()?.get(position) // trade amount
            val coinSymbol = sortedCoins?.get(position) // coin symbol
            // Reset before summing so rebinding a row does not add to the previous total; the sum
            // covers every coin.
            totalTrades = 0
            for ((_, value) in stats.mostTraded!!)
                totalTrades += value
            holder.tradeCountText.text = "No. of Trades"
            holder.coinNameText.text = coinName
            holder.tradeAmountText.text = coinTotal.toString()
            // E.g. 5 of 20 trades gives 25.0, shown as "25.00"; a null count formats as "null".
            val coinPercent = coinTotal?.let {(it / totalTrades.toDouble()) * 100}
            holder.coinPercentText.text = "%.2f".format(coinPercent)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.positions_statistics_wallet_single_row, parent, false)
        return MostTradedRowHolder(view)
    }
    /**
     * Every id must exist in the row layout; a null findViewById result fails when assigned to
     * these non-null properties.
     */
    class MostTradedRowHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
        val coinNameText: TextView = view!!.findViewById(R.id.mostTradedCoinNameText)
        val coinPercentText: TextView = view!!.findViewById(R.id.mostTradedCoinPercentText)
        val tradeCountText: TextView = view!!.findViewById(R.id.numberOfTradeTextView)
        val tradeAmountText: TextView = view!!.findViewById(R.id.tradeAmountText)
    }
}
