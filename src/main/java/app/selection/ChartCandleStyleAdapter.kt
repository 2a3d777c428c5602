/*
 * Lists chart candle styles as radio-button rows inside a bottom sheet. At bind time, the row
 * whose name equals the name of MarketUtils.instance.candleOption is drawn checked. Because that
 * comparison runs only when a row is bound, rows show the current option only after they are
 * rebound, for example through updateNames.
 */
package app.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.MarketUtils
import app.trademodels.ChartCandleStyle
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ChartCandleStyleAdapter(var sheet: BottomSheetDialogFragment?, var names: List<ChartCandleStyle>) : RecyclerView.Adapter<ChartCandleStyleAdapter.ChartCandleStyleHolder>() {

    class ChartCandleStyleHolder(view: View): RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.languageCellTitleText)
        var checkBox: ImageView = view.findViewById(R.id.languageCellCheckBox)
        var context: Context = itemView.context
    }

    override fun onBindViewHolder(holder: ChartCandleStyleHolder, position: Int) {
        val rowData = names[position]
        val context = holder.context
        holder.title.text = names[position].name
        // The match is by name, not by object identity. If two styles share the current option's
        // name, both rows appear checked.
        if (rowData.name == MarketUtils.instance.candleOption.name) {
            holder.checkBox.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
        } else {
            // The unchecked branch is needed because a recycled holder still carries the
            // background of the row it last showed.
            holder.checkBox.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
        }
        holder.itemView.setOnClickListener { view -> onItemClicked(view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartCandleStyleHolder {
        // The language list row layout is reused here, so the holder looks up the language cell
        // ids in it.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.tab_menu_language_list_item, parent, false)
        return ChartCandleStyleHolder(v)
    }

    // Row clicks have no effect
    private fun onItemClicked(view: View) {
    }

    override fun getItemCount(): Int {
        return names.size
    }

    /**
     * Swaps in the new list and rebinds every row. This also refreshes which row is checked
     * against the current candleOption.
     */
    fun updateNames(candleStyleNames: List<ChartCandleStyle>){
        this.names = candleStyleNames
        notifyDataSetChanged()
    }
    interface CandleStyleSelectListener {
        fun onSelect(index: Int)
    }
}
