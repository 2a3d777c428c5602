package app.stats.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats

/**
 * One row per entry of stats.lanveZo, inflated from the shared wallet row layout.
 */
class AverageProfitAdapter(val context: Context, val stats: HopperStats) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    var totalProfit: Double = 0.0
    var lanveZo: Map<String, Double>? = stats.lanveZo
    override fun getItemCount(): Int {
        // A null lanveZo map gives no rows.
        return lanveZo?.size ?: 0
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RowHolder) {
            // Keys and values are indexed by the same position; both iterate the map in the same
            // order, so they pair up.
            val coinName = lanveZo?.keys?.toTypedArray()?.get(position)
            val coinTotal = lanveZo?.values?.toTypedArray()?.get(position)
            for ((_, value) in stats.lanveZo!!)
                totalProfit += value
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.positions_statistics_wallet_single_row, parent, false)
        return RowHolder(view)
    }
    class RowHolder(view: View?) : RecyclerView.ViewHolder(view!!)
}
