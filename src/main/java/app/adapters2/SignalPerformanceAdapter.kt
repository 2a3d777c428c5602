/*
 * Lists a signal's performance rows, one cell per MarketSignalPerformance. Each cell shows the
 * pair, exchange, highest and lowest results and base currency as given, plus a buy or sell badge
 * derived from signalType. onCreateViewHolder inflates a single layout, so every position shares
 * one view type. onBindViewHolder reads the item at the position on each bind and sets every text
 * and badge view, so recycled cells don't keep an earlier row's values.
 */
package app.adapters2

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

import unnamed.MarketSignalPerformance

class SignalPerformanceAdapter constructor(val context: Context, val data: List<MarketSignalPerformance>):
    RecyclerView.Adapter<SignalPerformanceAdapter.SignalViewHolder>() {

    /**
     * Caches the cell's views, looked up once at inflation.
     */
    class SignalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val pairText: TextView = view.findViewById(R.id.signalDetailPerformancePairText)
        val platformText: TextView = view.findViewById(R.id.platformText)
        val buyOrSellView: ConstraintLayout = view.findViewById(R.id.signalPerformanceBuyOrSellView)
        val buyOrSellText: TextView = view.findViewById(R.id.signalPerformanceBuyOrSellText)
        val highestValueText: TextView = view.findViewById(R.id.highestValueText)
        val lowestValueText: TextView = view.findViewById(R.id.lowestValueText)
        val currencyText: TextView = view.findViewById(R.id.performanceCurrency)
    }

    override fun onBindViewHolder(holder: SignalViewHolder, position: Int) {
        // Values are shown as they are, with no formatting; a null field leaves the view empty.
        holder.pairText.text = data[position].currency
        holder.platformText.text = data[position].exchange
        holder.highestValueText.text = data[position].resultHighest
        holder.lowestValueText.text = data[position].resultLowest
        holder.currencyText.text = data[position].baseCurrency

        // signalType is matched case-insensitively by substring, with null treated as empty. Buy
        // is tested first, so "BUY_LIMIT" yields the buy badge, and a value containing both words
        // also counts as buy.
        if ((data[position].signalType?.lowercase() ?: "").contains("buy")) {
            holder.buyOrSellView.setBackgroundResource(R.drawable.signal_detail_buy_background)
            holder.buyOrSellText.setTextColor(Color.parseColor("#29C79E"))
            // The label comes from string resources and is uppercased, so it follows the app's
            // language.
            holder.buyOrSellText.text =
                context.getString(R.string.buy).uppercase()
        } else if ((data[position].signalType?.lowercase() ?: "").contains("sell")) {
            holder.buyOrSellView.setBackgroundResource(R.drawable.signal_detail_sell_background)
            holder.buyOrSellText.setTextColor(Color.parseColor("#F6887D"))
            holder.buyOrSellText.text =
                context.getString(R.string.sell).uppercase()
        } else {
            // Unknown or missing types keep the sell background and colour but show no label, so
            // the badge is blank rather than left over from a recycled row.
            holder.buyOrSellView.setBackgroundResource(R.drawable.signal_detail_sell_background)
            holder.buyOrSellText.setTextColor(Color.parseColor("#F6887D"))
            holder.buyOrSellText.text =
                ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignalViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow =
            layoutInflater.inflate(R.layout.signal_detail_performance_single_row_item, parent, false)

        return SignalViewHolder(cellForRow)
    }

    /**
     * The row count is the list size at call time; this adapter never changes the list.
     */
    override fun getItemCount(): Int {
        return data.size
    }

}
