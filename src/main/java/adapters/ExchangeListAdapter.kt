package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.coin.CoinSelectAdapter
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.exchange_settings.PositionsEditHopperChooseExchangeActivity
import config.HopperConfigStore

/**
 * Single-choice list of the stored exchanges; a tap hands the exchange key to the choose-exchange
 * screen.
 */
class ExchangeListAdapter(val context: Context, val selectedExchange: String) : RecyclerView.Adapter<CoinSelectAdapter.CoinViewHolder>() {
    val exchanges = HopperConfigStore.getInstance().exchanges.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinSelectAdapter.CoinViewHolder {
        return CoinSelectAdapter.CoinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_hopper_currency_single_row, parent, false))
    }

    override fun getItemCount(): Int = exchanges.count()

    override fun onBindViewHolder(holder: CoinSelectAdapter.CoinViewHolder, position: Int) {
        val exchange = exchanges[position]
        holder.nameText.text = exchange.name ?: exchange.exchangeKey
        if (exchange.exchangeKey == selectedExchange) {
            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
        } else {
            holder.radioImage.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
        }
        holder.itemView.setOnClickListener {
            (context as PositionsEditHopperChooseExchangeActivity).updateExchange(exchange.exchangeKey ?: "")
        }
    }
}
