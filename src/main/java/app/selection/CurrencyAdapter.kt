/*
 * Shows a list of strings in a RecyclerView, one per row, as plain text. Rows have no click
 * handling. updateCurrencies replaces the whole list.
 */
package app.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class CurrencyAdapter(var currencies: List<String>, val context: Context) : RecyclerView.Adapter<CurrencyAdapter.CurrencyHolder>() {

    class CurrencyHolder(view: View): RecyclerView.ViewHolder(view) {
        val currencyText: TextView = view.findViewById(R.id.currencyText)
    }

    override fun onBindViewHolder(holder: CurrencyHolder, position: Int) {
        // The row shows the string exactly as given, with no formatting.
        val value = currencies[position]
        holder.currencyText.text = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.elvavel_select_currency_single_row, parent, false)
        return CurrencyHolder(view)
    }

    /**
     * The list reference is swapped and every row is redrawn. No diffing is done.
     */
    fun updateCurrencies(list: List<String>) {
        currencies = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return currencies.size
    }
}
