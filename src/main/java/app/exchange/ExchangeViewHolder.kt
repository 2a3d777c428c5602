/*
 * Binds an exchange's name, CDN logo and partner label into a recycled list cell. The init block
 * looks up views once; bindExchange then sets text, loads the logo with Picasso and toggles
 * partner styling by key.
 */
package app.exchange

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.squareup.picasso.Picasso
import unnamed.Exchange

class ExchangeViewHolder(var rootView: View) : RecyclerView.ViewHolder(rootView) {
    lateinit var name: TextView
    lateinit var icon: ImageView
    lateinit var partnerText: TextView
    lateinit var exchangeName: TextView
    private var defaultNameGravity = Gravity.NO_GRAVITY

    init {
        bindViews()
    }

    fun bindViews() {
        name = rootView.findViewById(R.id.onboardingConnectToExchangeCellName)
        // Records the layout's gravity before bindExchange changes it, so a recycled cell can
        // restore it for partner exchanges.
        defaultNameGravity = name.gravity
        icon = rootView.findViewById(R.id.onboardingConnectToExchangeCellIcon)
        partnerText = rootView.findViewById(R.id.onboardingConnectToExchangeCellPartnerName)
        // Same TextView as name, not a separate view.
        this.exchangeName = this.name
    }

    fun bindExchange(context: Context, position: Int, exchange: Exchange) {
        name.text = exchange.name
        // A null key becomes empty, which falls to the non-partner branch and requests a logo URL
        // with no key.
        val key = exchange.exchangeKey ?: ""
        val url = "https://cdn.tradingbot.example/images/exchange/${key}_mobile_logo.png"
        Picasso.get().load(url).into(icon)

        // Both branches set visibility and gravity, so a reused cell never keeps the previous
        // exchange's styling.
        when (key) {
            "huobi", "hitbtc", "bitpanda", "okex", "bitvavo", "exmo" -> {
                partnerText.visibility = View.VISIBLE
                name.gravity = defaultNameGravity
            }
            else -> {
                partnerText.visibility = View.GONE
                name.gravity = Gravity.CENTER_VERTICAL
            }
        }

    }
}
