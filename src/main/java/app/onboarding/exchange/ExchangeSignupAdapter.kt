/*
 * Shows exchanges as rows of a RecyclerView on an onboarding screen, each row offering a sign-up
 * web address. updateExchanges reorders the incoming list and stores it in exchanges, which
 * getItemCount and onBindViewHolder then read, so no rows appear until it has been called. Binding
 * fills each ExchangeCellHolder with an icon loaded through Coil and a caption built from a string
 * template. It also attaches a click handler that records analytics events and opens an address
 * chosen by the exchange key through the hosting screen.
 */
package app.onboarding.exchange

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.onboarding4.ExchangeCellHolder
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.choose_exchange.info_screen.OnboardingConnectToExchangeInformationScreen
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

/**
 * For clicks on a recognised key, context must be an OnboardingConnectToExchangeInformationScreen,
 * because the click handler casts it to that type before opening the address.
 */
class ExchangeSignupAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the display order read by getItemCount and onBindViewHolder; updateExchanges replaces
     * it as a whole instead of changing it in place.
     */
    var exchanges: List<V2Exchange> = emptyList()

    var clickListener: ((String) -> Unit)? = null

    /**
     * Orders by name with plain case-sensitive String.compareTo, so a null name sorts as empty and
     * "Zeta" comes before "alpha".
     */
    private class ExchangeNameComparator : Comparator<V2Exchange> {
        override fun compare(p0: V2Exchange, p1: V2Exchange): Int {
            val name1 = p0.name ?: ""
            val name2 = p1.name ?: ""
            return name1.compareTo(name2)
        }
    }

    /**
     * Matches the key without regard to case; a null key becomes empty and never matches.
     */
    private fun V2Exchange.isCoinbaseLike(): Boolean {
        val key = this.key?.lowercase() ?: ""
        return key == "coinbase" || key == "gdax"
    }

    fun updateExchanges(exchangeList: List<V2Exchange>) {
        // Only the first matching entry is kept, because the next line removes every match. For
        // example, a list holding both a "gdax" and a "coinbase" entry shows only whichever comes
        // first.
        val coinbase = exchangeList.firstOrNull { it.isCoinbaseLike() }
        val others = exchangeList.filter { !it.isCoinbaseLike() }.sortedWith(ExchangeNameComparator())
        val sortedExchanges = mutableListOf<V2Exchange>()

        coinbase?.let {
            sortedExchanges.add(it)   // always first
        }

        sortedExchanges.addAll(others)
        this.exchanges = sortedExchanges
        // Rebinds every row, since the whole list may have been reordered.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return exchanges.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates ExchangeCellHolder, so this check holds for every row
        // the adapter produces.
        if (holder is ExchangeCellHolder) {
            val exchange = exchanges[position]

            // A missing images map or missing "icon" entry is passed on as an empty string;
            // loadIcon shows the error drawable if the request fails.
            loadIcon(holder.icon, exchange.images?.get("icon") ?: "");

            // Every "#" in the template is replaced by the name with its first character
            // title-cased, so a name "alpha" puts "Alpha" in each place.
            holder.name.text = context.getString(R.string.sign_up_at).replace("#", exchange.name?.replaceFirstChar { it.titlecase() } ?: "")

            // Runs on every bind, including rebinds while scrolling, and logs "null" when there is
            // no key.
            Log.i("exchangesNames",exchange.key ?: "null")
            holder.itemView.setOnClickListener { view ->

                AnalyticsTracker.instance.logEvent2(
                    "exchange_signup_clicked",
                    mapOf(
                        "exchange" to (exchange.name ?: ""),
                        "mobilePlatform" to "android"
                    )
                )

                // The comparison with true treats a null autoSync the same as false.
                if (TradingBotConfig.instance.autoSync == true) {
                    AnalyticsTracker.instance.logEvent2(
                        "trial_user_exchange_signup_clicked",
                        mapOf(
                            "trial_exchange_name" to (exchange.name ?: ""),
                            "mobilePlatform" to "android"
                        )
                    )
                }

                // The key is lowercased before matching, so differences in case from the server
                // still select a branch. A null or unrecognised key falls through to else, so a
                // click records only the analytics events above.
                when (exchange.key?.lowercase()) {
                    "kraken2" -> {
                        val link = "https://kraken.pxf.io/REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }
                    "coinbase" -> {
                        var link =
                            "https://www.coinbase.com/?clickId=CLICK_ID&utm_source=impact&utm_medium=growthp&utm_campaign=rt_p_m_w_d_acq_imp_gro_aff_Examplebot&utm_content=PARTNER_ID&utm_creative=Online%20Tracking%20Link&irgwc=1"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }
                    "gdax" -> {
                        var link =
                            "https://www.coinbase.com/?clickId=CLICK_ID&utm_source=impact&utm_medium=growthp&utm_campaign=rt_p_m_w_d_acq_imp_gro_aff_Examplebot&utm_content=PARTNER_ID&utm_creative=Online%20Tracking%20Link&irgwc=1"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "bybit" -> {
                        var link = "https://www.bybit.com/en-US/invite?ref=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }
                    "ftx" -> {
                        var link = "https://www.bybit.com/en-US/invite?ref=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "bitvavo" -> {
                        var link = "https://bitvavo.com/?a=examplebot"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }
                    "kucoin" -> {
                        var link = "https://www.kucoin.com/r/broker/REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "okex" -> {
                        var link = "https://www.okex.com/?flag=activity&channelId=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "binance" -> {
                        var link = "https://www.binance.com/en/?ref=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "binanceus" -> {
                        var link =
                            "https://www.binance.us/event/affiliate-coupon?irclickid=CLICK_ID&utm_source=Impact&utm_campaign=12872&irgwc=1&utm_medium=Examplebot"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }


                    "huobi" -> {
                        var link =
                            "https://www.hbg.com/en-us/?invite_code=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "poloniex" -> {
                        var link = "https://poloniex.com/signup?c=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "hitbtc" -> {
                        var link =
                            "https://hitbtc.com/?ref_id=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "bitfinex" -> {
                        var link =
                            "https://www.bitfinex.com/?refcode=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "exmo" -> {
                        var link =
                            "https://exmo.com/?ref=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "crypto" -> {
                        var link = "https://crypto.com/exch/REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }

                    "bitpanda" -> {
                        var link =
                            "https://www.bitpanda.com/en/pro?ref=REFERRAL_CODE"

                        (context as OnboardingConnectToExchangeInformationScreen).openExchangeWebsite(link)
                    }
                    else -> {
                        // DO NOTHING
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.onboarding_connect_exchange_info_signup_exchange_single_row_cell,
            parent,
            false
        )

        return ExchangeCellHolder(view)
    }

    /**
     * Builds a new loader on each call, using the shared HopperAPIEnvironment.localClient for
     * network access. The SvgDecoder lets vector icons decode alongside bitmap ones.
     */
    fun loadIcon(iconView: ImageView, url: String) {
        val imageLoader = ImageLoader.Builder(iconView.context).okHttpClient(HopperAPIEnvironment.localClient)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()

        // The second crossfade call sets the fade length to 500 ms.
        val request = ImageRequest.Builder(iconView.context)
            .crossfade(true)
            .crossfade(500)
            .error(R.drawable.ic_output_error_icon)
            .data(url)
            .target(iconView)
            .build()

        // Loads in the background and sets the result on iconView when it is ready.
        imageLoader.enqueue(request)
    }
}
