/*
 * Lists the open positions from a HopperStats snapshot as rows, each with a label, that position's
 * percent share of the summed value, and a color swatch. The position list is read once at
 * construction, so a later change to stats is not picked up by this adapter. Each bind re-sums
 * every position's value into the shared totalValue field and then works out the row's share. The
 * swatch color comes from a fixed color list, indexed by the row position.
 */
package app.stats.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStatsOpenPositionData

class PositionsStatsAdapter(val context: Context, val stats: HopperStats): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var openPositions : List<HopperStatsOpenPositionData>? = null
    /**
     * Shared scratch total that is reset and rebuilt on every bind, so it only holds the sum from
     * the latest bind.
     */
    var totalValue : Double = 0.0

    init {
        // Stays null when the stats carry no open-position data; getItemCount then reports no
        // rows, so binding only reads this list when it is non-null.
        openPositions = stats.statsOpenPositions?.data
    }
    override fun getItemCount(): Int {
       return openPositions?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Rebuilt on every bind; holds 32 entries, made of the same eight colors repeated four
        // times.
        val colorList = ArrayList<Int>()
        colorList.add(Color.parseColor("#00FF00"))
        colorList.add(Color.parseColor("#000080"))
        colorList.add(Color.parseColor("#FFA500"))
        colorList.add(Color.parseColor("#FFFF00"))
        colorList.add(Color.parseColor("#FF0000"))
        colorList.add(Color.parseColor("#007FFF"))
        colorList.add(Color.parseColor("#0000FF"))
        colorList.add(Color.parseColor("#FF00FF"))
        colorList.add(Color.parseColor("#00FF00"))
        colorList.add(Color.parseColor("#000080"))
        colorList.add(Color.parseColor("#FFA500"))
        colorList.add(Color.parseColor("#FFFF00"))
        colorList.add(Color.parseColor("#FF0000"))
        colorList.add(Color.parseColor("#007FFF"))
        colorList.add(Color.parseColor("#0000FF"))
        colorList.add(Color.parseColor("#FF00FF"))
        colorList.add(Color.parseColor("#00FF00"))
        colorList.add(Color.parseColor("#000080"))
        colorList.add(Color.parseColor("#FFA500"))
        colorList.add(Color.parseColor("#FFFF00"))
        colorList.add(Color.parseColor("#FF0000"))
        colorList.add(Color.parseColor("#007FFF"))
        colorList.add(Color.parseColor("#0000FF"))
        colorList.add(Color.parseColor("#FF00FF"))
        colorList.add(Color.parseColor("#00FF00"))
        colorList.add(Color.parseColor("#000080"))
        colorList.add(Color.parseColor("#FFA500"))
        colorList.add(Color.parseColor("#FFFF00"))
        colorList.add(Color.parseColor("#FF0000"))
        colorList.add(Color.parseColor("#007FFF"))
        colorList.add(Color.parseColor("#0000FF"))
        colorList.add(Color.parseColor("#FF00FF"))

        if(holder is PositionViewHolder) {

            // Positions with no value count as zero in the sum, e.g. values 30, 10 and null give a
            // total of 40.
            totalValue = 0.0
            openPositions?.forEach { totalValue += it.data ?: 0.0 }
            // The non-null assertion relies on getItemCount returning zero while the list is null,
            // so no row is bound without a list.
            holder.labelView.text = openPositions!![position].label
            // Share of this position in the total value, in percent
            val percentage = String.format("%.2f",(openPositions!![position].data?.div(totalValue))?.times(100))
            // With a total of 40, the row valued 30 shows 30 / 40 * 100 formatted as 75.00, with
            // the decimal mark taken from the default locale.
            holder.percentageView.text = percentage
            // The index is position modulo 31, so it always falls inside the list: row 33 gets
            // index 2, which wraps back to the start of the palette.
            holder.colorView.setBackgroundColor(colorList[position % (colorList.size - 1)])

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Every row uses one layout, so viewType is ignored.
        val view = LayoutInflater.from(context).inflate(
            R.layout.positions_statistics_total_current_positions_single_row,
            parent,
            false
        )
            return PositionViewHolder(view)

    }

    /**
     * Declared without inner, so it holds no reference to the adapter.
     */
    class PositionViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val labelView: TextView = view.findViewById(R.id.statsCurrentPositionsCoin)
        val percentageView: TextView = view.findViewById(R.id.statsCurrentPositionsPercentage)
        val colorView: View = view.findViewById(R.id.statsCurrentPositionsColorView)

    }

}
