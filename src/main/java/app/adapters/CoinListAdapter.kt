/*
 * Shows each coin name as a row with a radio-button icon, filled when the name's uppercase form is
 * in allowedCoins and empty otherwise.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class CoinListAdapter(
    val allCoins: List<String>,
    val allowedCoins: List<String>,
    val context: Context
) : RecyclerView.Adapter<CoinListAdapter.CoinViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.edit_hopper_currency_single_row, parent, false)
        return CoinViewHolder(view)
    }

    /**
     * There is one row per entry in allCoins, and allowedCoins only decides the icon.
     */
    override fun getItemCount() = allCoins.size

    override fun onBindViewHolder(holder: CoinViewHolder, position: Int) {
        val item = allCoins[position]
        holder.nameText.text = item

        // Only the row name is uppercased, so allowedCoins must hold uppercase codes: "btc"
        // matches "BTC", but "btc" in allowedCoins matches nothing. Both branches set the icon, so
        // a recycled row never keeps the previous coin's state.
        if (allowedCoins.contains(item.uppercase())) {
            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
        } else {
            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
        }
    }

    class CoinViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = itemView.findViewById(R.id.currencyNameText)
        val radioImage: ImageView = itemView.findViewById(R.id.selectionRadioImage)
    }
}
