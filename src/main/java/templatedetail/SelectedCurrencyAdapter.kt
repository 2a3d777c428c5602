/*
 * Shows a list of StringHolder items as rows, putting each item's text into the row's single
 * TextView; every row shares one layout and one holder type.
 */
package templatedetail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

import app.subscriptiondata.DetailItem as StringHolder

class SelectedCurrencyAdapter(val context: Context, val items: ArrayList<StringHolder>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // The row count follows items directly, so an empty list shows no rows, and later changes
        // to items need a RecyclerView notify call to appear.
        return items.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // onCreateViewHolder only ever returns CurrencyHolder, so this check always passes; it
        // narrows the type so currencyText can be reached.
        if(holder is CurrencyHolder){
            holder.currencyText.text = item.text
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = android.view.LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.marketplace_template_detail_selected_currency_single_row_item, parent, false)
        return CurrencyHolder(itemView)
    }


    class CurrencyHolder(view: View): RecyclerView.ViewHolder(view){
        val currencyText = view.findViewById<TextView>(R.id.currencyTextRow)
    }
}
