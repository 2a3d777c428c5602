package app.apikey.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import com.mellavel.R
import com.squareup.picasso.Picasso

class CopyHopperExchangeViewHolder(view: View): RecyclerView.ViewHolder(view) {

    var view = view
    lateinit var title: TextView
    lateinit var value: TextView
    lateinit var img: ImageView
    lateinit var bgView: CardView

    /**
     * Both values are read once per holder; with no hopper they are empty, so row 1 shows an empty
     * name and row 2 an empty currency.
     */
    var baseCurrency = HopperSession.accessor.hopper?.baseCurrency ?: ""
    var exchange = HopperSession.accessor.hopper?.exchange ?: ""

    init {
        bindViews()
    }

    fun bindViews() {
        title = view.findViewById(R.id.welvoRiaExchangeCellTitleText)
        value = view.findViewById(R.id.welvoRiaExchangeCellValueText)
        img = view.findViewById(R.id.welvoRiaExchangeCellImage)
        bgView = view.findViewById(R.id.welvoRiaExchangeCellView)
    }

    fun bind(context: Context, row: Int) {
        bindRow(context, row)
    }

    // Row 1 shows the exchange with its logo, row 2 the base currency
    fun bindRow(context: Context, row: Int) {
        // Rows other than 1 and 2 leave the views as they were.
        when (row) {
            1 -> {
                title.text = context.getString(R.string.exchange)
                value.text = formatExchangeName(exchange)
                // Built from the raw exchange key, e.g. "kraken" gives
                // ".../kraken_mobile_logo.png".
                val imageUrl = "https://cdn.example/images/exchange/${exchange}_mobile_logo.png"
                Picasso.get().load(imageUrl).into(img)
                img.visibility = View.VISIBLE
            }
            2 -> {
                title.text = context.getString(R.string.base_currency)
                value.text = formatCurrencyName(baseCurrency.lowercase())
                img.visibility = View.GONE
            }
        }
    }

    /**
     * "binanceus" and "gdax" map to fixed keys. Otherwise the holder's exchange is lowercased with
     * its first letter titlecased, e.g. "KRAKEN" becomes "Kraken". An empty value stays empty.
     */
    fun formatExchangeName(exchangeName: String): String {
        if (exchangeName == "binanceus") {
            return "binance_us"
        } else if (exchangeName == "gdax") {
            return "coinbasepro"
        }

        var formattedExchange = exchange.lowercase()
        if (formattedExchange.isNotEmpty()) {
            formattedExchange = formattedExchange[0].titlecase() + formattedExchange.substring(1)
        }

        return formattedExchange
    }

    /**
     * Only EUR, BTC and USDT get a full name. Any other input shows the holder's base currency
     * uppercased, e.g. "usdc" gives "USDC".
     */
    fun formatCurrencyName(abbreviation: String): String {
        return when (abbreviation.lowercase()) {
            "eur" -> {
                "Euro (EUR)"
            }
            "btc" -> {
                "Bitcoin (BTC)"
            }
            "usdt" -> {
                "Tether (USDT)"
            }
            else -> {
                baseCurrency.uppercase()
            }
        }
    }

}
