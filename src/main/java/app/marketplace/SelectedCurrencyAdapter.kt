/*
 * Lists currency strings as one text row each in a RecyclerView: onCreateViewHolder inflates the
 * single-row layout, onBindViewHolder copies data[position] into its label, and getItemCount
 * reports data.size, so the list passed at construction sets both the row count and the row text.
 */
package app.marketplace

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

class SelectedCurrencyAdapter(val data: List<String>) :
    RecyclerView.Adapter<SelectedCurrencyAdapter.CurrencyViewHolder>() {

    class CurrencyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.currencyTextRow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.marketplace_template_detail_selected_currency_single_row_item, parent, false)
        return CurrencyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CurrencyViewHolder, position: Int) {
        val currency = data[position]
        holder.label.text = currency
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
