/*
 * Lists coin names in a RecyclerView, one row per string in allCoins. The row matching
 * selectedCoin gets a checked radio drawable and every other row an unchecked one. Setting the
 * drawable in both branches keeps a recycled row from showing a stale check.
 */
package app.coin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import java.util.Locale

class CoinSelectAdapter(
    val allCoins: List<String>,
    val selectedCoin: String,
    val context: Context) : RecyclerView.Adapter<CoinSelectAdapter.CoinViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinSelectAdapter.CoinViewHolder {
        return CoinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_hopper_currency_single_row, parent, false))
    }

    override fun getItemCount(): Int {
        return this.allCoins.count()
    }

    override fun onBindViewHolder(holder: CoinViewHolder, position: Int) {

        val currentCoin = this.allCoins[position]

        holder.nameText.text = currentCoin

        // Only selectedCoin is uppercased, using Locale.ROOT to avoid locale-specific casing. A
        // selected "btc" matches the entry "BTC", but an entry "btc" matches nothing.
        if(currentCoin == selectedCoin.uppercase(Locale.ROOT)) {

            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)

        }else {

            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
        }
    }

    class CoinViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameText: TextView = view.findViewById(R.id.currencyNameText)
        val radioImage: ImageView = view.findViewById(R.id.selectionRadioImage)
    }
}
