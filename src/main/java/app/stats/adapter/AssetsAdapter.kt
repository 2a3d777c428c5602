package app.stats.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats
import app.format.NumberFormatter

class AssetsAdapter(val context: Context, val stats: HopperStats): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var assets: Map<String, Double>? = stats.assets
    /**
     * Only coins with a balance above zero get a row; this is filtered once, when the adapter is
     * built.
     */
    var positiveAssets: Map<String, Double>? = stats.assets?.filterValues { it > 0.0 }

    override fun getItemCount(): Int {
        // A null assets map gives no rows.
        return positiveAssets?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AssetRowHolder) {
            // Keys and values come from the same map at the same position, so coin and amount pair
            // up.
            val coin = positiveAssets?.keys?.toTypedArray()?.get(position) // Coin Symbol
            val amount = positiveAssets?.values?.toTypedArray()?.get(position) // Coin Value

            holder.coinText.text = coin
            // A null amount is shown as a formatted 0.0.
            holder.amountText.text = NumberFormatter.formatPlainDecimal(amount ?: 0.0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.positions_statistics_wallet_single_row, parent, false)
        return AssetRowHolder(view)
    }

    class AssetRowHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
        val coinText: TextView = view!!.findViewById(R.id.coinText)
        val amountText: TextView = view!!.findViewById(R.id.amountText)
    }
}
