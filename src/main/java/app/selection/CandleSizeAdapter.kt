/*
 * Fills a RecyclerView inside a bottom sheet with one row per CandleSize, showing its name.
 * Tapping any row only dismisses the sheet. Nothing about the tapped size is recorded or passed
 * on.
 */
package app.selection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.trademodels.CandleSize
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CandleSizeAdapter(var sheet: BottomSheetDialogFragment?, var sizes: List<CandleSize>) : RecyclerView.Adapter<CandleSizeAdapter.CandleSizeHolder>() {
    class CandleSizeHolder(view: View): RecyclerView.ViewHolder(view) {
        var label: TextView = view.findViewById(R.id.candleSizeTextView)
    }

    override fun onBindViewHolder(holder: CandleSizeHolder, position: Int) {
        holder.label.text = sizes[position].name
        var item = sizes[position]
        // The listener is set again on every bind because holders are recycled across positions.
        holder.itemView.setOnClickListener { view -> onItemClicked(view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandleSizeHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.candle_size_cell, parent, false)
        return CandleSizeHolder(v)
    }

    private fun onItemClicked(view: View) {

        // When no sheet was supplied, a tap does nothing.
        sheet?.dismiss()
    }

    override fun getItemCount(): Int {
        return sizes.size
    }
}
