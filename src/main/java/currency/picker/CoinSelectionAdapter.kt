package currency.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.coin.CoinSelectAdapter
import com.mellavel.R

/**
 * Multi-choice coin list: a row shows as checked when its coin is in allowedCoins.
 */
class CoinSelectionAdapter(
    val allCoins: List<String>,
    val allowedCoins: List<String>,
    val context: Context) : RecyclerView.Adapter<CoinSelectAdapter.CoinViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinSelectAdapter.CoinViewHolder {
        return CoinSelectAdapter.CoinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_hopper_currency_single_row, parent, false))
    }

    override fun getItemCount(): Int = allCoins.count()

    override fun onBindViewHolder(holder: CoinSelectAdapter.CoinViewHolder, position: Int) {
        val coin = allCoins[position]
        holder.nameText.text = coin
        if (allowedCoins.contains(coin.uppercase())) {
            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
        } else {
            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
        }
    }
}
