package app.stats.adapter

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseApplication
import com.mellavel.R
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats

/**
 * One row per sell trigger in profitSellTriggersCounts, ordered by trigger name, with its
 * percentage looked up in profitSellTriggers under the same name.
 */
class PieChartAdapter(val context: Context, val stats: HopperStats) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    var profitSellTriggers = stats.profitSellTriggers
    var profitSellTriggersCounts = stats.profitSellTriggersCounts
    var labelColors = mutableMapOf<String, String>()
    override fun getItemCount(): Int
    {
       // A null counts map gives no rows.
       return profitSellTriggersCounts?.size ?: 0
    }
    override fun onBindViewHolder(cellHolder: RecyclerView.ViewHolder, position: Int)
    {
        // Rebuilt on every bind: eight colours repeated four times, 32 entries.
        val colorArray = ArrayList<Int>()
        colorArray.add(Color.parseColor("#00FF00"))
        colorArray.add(Color.parseColor("#000080"))
        colorArray.add(Color.parseColor("#FFA500"))
        colorArray.add(Color.parseColor("#FFFF00"))
        colorArray.add(Color.parseColor("#FF0000"))
        colorArray.add(Color.parseColor("#007FFF")) // Azure
        colorArray.add(Color.parseColor("#0000FF"))
        colorArray.add(Color.parseColor("#FF00FF"))
        colorArray.add(Color.parseColor("#00FF00"))
        colorArray.add(Color.parseColor("#000080"))
        colorArray.add(Color.parseColor("#FFA500"))
        colorArray.add(Color.parseColor("#FFFF00"))
        colorArray.add(Color.parseColor("#FF0000"))
        colorArray.add(Color.parseColor("#007FFF"))
        colorArray.add(Color.parseColor("#0000FF"))
        colorArray.add(Color.parseColor("#FF00FF"))
        colorArray.add(Color.parseColor("#00FF00"))
        colorArray.add(Color.parseColor("#000080"))
        colorArray.add(Color.parseColor("#FFA500"))
        colorArray.add(Color.parseColor("#FFFF00"))
        colorArray.add(Color.parseColor("#FF0000"))
        colorArray.add(Color.parseColor("#007FFF"))
        colorArray.add(Color.parseColor("#0000FF"))
        colorArray.add(Color.parseColor("#FF00FF"))
        colorArray.add(Color.parseColor("#00FF00"))
        colorArray.add(Color.parseColor("#000080"))
        colorArray.add(Color.parseColor("#FFA500"))
        colorArray.add(Color.parseColor("#FFFF00"))
        colorArray.add(Color.parseColor("#FF0000"))
        colorArray.add(Color.parseColor("#007FFF"))
        colorArray.add(Color.parseColor("#0000FF"))
        colorArray.add(Color.parseColor("#FF00FF"))

        if (cellHolder is PieCellHolder) {
            // Sorting on every bind makes a row's position follow alphabetical order, not map
            // order, so it matches across binds.
            val mainTextString = profitSellTriggersCounts?.keys?.toTypedArray()?.sorted()?.get(position) ?: ""
            // A trigger missing from profitSellTriggers is shown as 0.0 and takes the neutral
            // branch.
            val pctProfit = profitSellTriggers?.get(mainTextString) ?: 0.0
            // The index runs 0..30, so position 31 reuses entry 0.
            val colorPos = colorArray[position % (colorArray.size - 1)]
            cellHolder.colorCard.setBackgroundColor(colorPos)
            cellHolder.mainText.text = mainTextString
            cellHolder.countText.text = profitSellTriggersCounts?.get(mainTextString)?.toString()
            // The format uses the default locale, so the decimal separator can be a comma.
            val pctProfitString = "%.2f".format(pctProfit)
            // Positive values get an explicit "+"; negative ones already carry "-" from the
            // format.
            if (pctProfit > 0) {
                cellHolder.percentText.text = "+$pctProfitString%"
                cellHolder.percentText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
                cellHolder.percentText.setBackgroundResource(R.drawable.buys_and_sells_positive_background)
            } else if (pctProfit < 0) {
                // A value that rounds to zero at two decimals, e.g. -0.001, is shown as neutral.
                if (Math.round(pctProfit * 100) == 0L) {
                    cellHolder.percentText.text = "+-0.0%"
                    cellHolder.percentText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
                    cellHolder.percentText.setBackgroundResource(R.drawable.buys_and_sells_positive_background)
                } else {
                    cellHolder.percentText.text = "$pctProfitString%"
                    cellHolder.percentText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
                    cellHolder.percentText.setBackgroundResource(R.drawable.buys_and_sells_negative_background)
                }
            } else {
                // Zero is shown as "+-0.0%" with the positive styling.
                cellHolder.percentText.text = "+-0.0%"
                cellHolder.percentText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
                cellHolder.percentText.setBackgroundResource(R.drawable.buys_and_sells_positive_background)
            }
        }
        else
        {
            // onCreateViewHolder only creates PieCellHolder, so other holders are just logged.
            Log.d("err", "err")
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val view: View = LayoutInflater.from(context).inflate(R.layout.pie_chart_recycler_cell_single_row, parent, false)
        return PieCellHolder(view)
    }
    override fun onViewRecycled(holder: RecyclerView.ViewHolder)
    {
        super.onViewRecycled(holder)
        if (holder is PieCellHolder)
        {
            // The card goes back to black when the holder returns to the pool; onBindViewHolder
            // sets the row colour again.
            holder.colorCard.setBackgroundColor(Color.parseColor("#000000"))
        }
    }
    /**
     * Every id must exist in the pie cell layout; a null findViewById result fails when assigned
     * to these non-null properties.
     */
    class PieCellHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val colorCard: CardView = view.findViewById(R.id.colorCardView)
        val mainText: TextView = view.findViewById(R.id.statsPieRecyclerCellMainText)
        val countText: TextView = view.findViewById(R.id.statsPieRecyclerCellCountText)
        val percentText: TextView = view.findViewById(R.id.statsPieRecyclerCellPercentage)
    }


}
