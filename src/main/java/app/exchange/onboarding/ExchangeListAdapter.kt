/*
 * Shows a list of exchanges in a RecyclerView and reports taps back through callbacks.
 * submitExchanges fills the adapter: it puts a Coinbase or gdax entry first, then exchanges with a
 * fast API hook in a fixed priority order, then the rest by name, and refreshes the whole list.
 * getItemViewType gives position 0 the shimmer card layout when that entry is Coinbase, and every
 * other row the standard exchange layout. Each bind loads the row's icon through Coil with SVG
 * support and sets a click listener that passes the bound exchange to onExchangeSelected.
 */
package app.exchange.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.cards.ConnectToExchangeViewHolder
import app.onboarding.cards.OfficialPartnerViewHolder
import app.onboarding.cards.ShimmerCardViewHolder
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import java.util.WeakHashMap
import com.mellavel.R
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import app.viewtypes.ExchangeViewType
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class ExchangeListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var exchanges: List<V2Exchange> = emptyList()
    /**
     * Records each name TextView's gravity from its layout before any bind changes it, so a
     * recycled row can get that gravity back after a row without a fast API set it to
     * CENTER_VERTICAL. Weak keys let discarded views be garbage collected.
     */
    private val initialNameGravity = WeakHashMap<TextView, Int>()
    var onExchangeSelected: ((V2Exchange) -> Unit)? = null
    var onPelmelixSelected: (() -> Unit)? = null

    override fun getItemCount(): Int {
        return exchanges.size
    }


    override fun getItemViewType(position: Int): Int {
        return when {
            // submitExchanges puts Coinbase at index 0 when the list has one, so only that row can
            // use the Coinbase card.
            position == 0 && exchanges.isNotEmpty() && isCoinbaseExchange(exchanges[0]) -> ExchangeViewType.COINBASE_VIEW_HOLDER.viewType
            else -> ExchangeViewType.EXCHANGE_VIEW_HOLDER.viewType
        }
    }

    fun isCoinbaseExchange(exchange: V2Exchange): Boolean {
        // A null key becomes an empty string and so never matches. Lowercasing makes the test
        // case-insensitive, so a key of "GDAX" counts.
        val key = exchange.key?.lowercase() ?: ""
        return key == "coinbase" || key == "gdax"
    }

    fun submitExchanges(exchangeList: List<V2Exchange>) {
        // find keeps only the first match. Any further Coinbase or gdax entries are filtered out
        // of others too, so they end up in no group.
        val coinbase = exchangeList.find { isCoinbaseExchange(it) }
        val others = exchangeList.filter { !isCoinbaseExchange(it) }

        val priorityOrder = listOf("Crypto.com", "KuCoin", "OKX", "Bybit", "BingX", "HTX")
        val orderComparator = ExchangeOrderComparator(priorityOrder)

        // Separate FastAPI from non-FastAPI
        val fastApiExchanges = others.filter {
            // A null or empty fastApiHook means no fast API. The two filters are exact opposites,
            // so each remaining exchange lands in exactly one group.
            !(it.fastApiHook?.isEmpty() ?: true) }.sortedWith(orderComparator)

        val nonFastApiExchanges = others.filter {
            (it.fastApiHook?.isEmpty() ?: true) }.sortedWith(ExchangeNameComparator())

        val finalList = mutableListOf<V2Exchange>()
        coinbase?.let { finalList.add(it) }
        finalList.addAll(fastApiExchanges)
        finalList.addAll(nonFastApiExchanges)

        exchanges = finalList
        // The list is replaced as a whole, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun loadIcon(imageView: ImageView, iconUrl: String) {
        // A new loader is built on every call. It uses the SDK's local OkHttp client and adds an
        // SVG decoder so vector icons can load.
        val imageLoader = ImageLoader.Builder(imageView.context).okHttpClient(HopperAPIEnvironment.localClient)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()

        val request = ImageRequest.Builder(imageView.context)
            .crossfade(true)
            .crossfade(500)
            .error(R.drawable.ic_output_error_icon)
            .data(iconUrl)
            .target(imageView)
            .build()

        imageLoader.enqueue(request)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ShimmerCardViewHolder -> {
                val exchange = exchanges[position]
                holder.name.text = exchange.name
                // A missing images map or a missing "icon" key gives an empty URL rather than
                // null.
                loadIcon(holder.icon, exchange.images?.get("icon") ?: "")
                holder.startAnimation()

                holder.itemView.setOnClickListener {
                    onExchangeSelected?.invoke(exchange)
                }
            }
            is ConnectToExchangeViewHolder -> {
                val exchange = exchanges[position]
                holder.nameText.text = exchange.name
                // getOrPut stores the gravity only the first time this TextView is seen, so it
                // keeps the layout's value and not one set by an earlier bind.
                val nameGravity = initialNameGravity.getOrPut(holder.nameText) { holder.nameText.gravity }
                loadIcon(holder.icon, exchange.images?.get("icon") ?: "")

                // Uses the same fast-API test as submitExchanges. The "fast connect" label is
                // shown and the original gravity restored. Otherwise the label is hidden and the
                // name is centered vertically.
                if (!(exchange.fastApiHook?.isEmpty() ?: true)) {
                    holder.partnerName.text = context.getString(R.string.fast_connect)
                    holder.partnerName.visibility = View.VISIBLE
                    holder.nameText.gravity = nameGravity
                } else {
                    holder.partnerName.visibility = View.GONE
                    holder.nameText.gravity = android.view.Gravity.CENTER_VERTICAL
                }

                holder.itemView.setOnClickListener {
                    onExchangeSelected?.invoke(exchange)
                }
            }
            is TitleViewHolder -> {
                // Position 0 is titled internal and any other position external.
                if(position == 0) {
                    holder.titleText.text = context.getString(R.string.internal)
                } else {
                    holder.titleText.text = context.getString(R.string.external)
                }
            }
            is PelmelixViewHolder -> {
                holder.itemView.setOnClickListener {
                    onPelmelixSelected?.invoke()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ExchangeViewType.EXCHANGE_VIEW_HOLDER.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_connect_exchange_single_row_cell, parent, false)
                ConnectToExchangeViewHolder(view)
            }
            ExchangeViewType.PARTNER_VIEW_HOLDER.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_connect_exchange_official_partner_single_row_cell, parent, false)
                OfficialPartnerViewHolder(view)
            }
            ExchangeViewType.PELMELIX_VIEW_HOLDER.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.pelmelix_exchange_cell_single_row, parent, false)
                PelmelixViewHolder(view)
            }
            ExchangeViewType.TITLE_VIEW_HOLDER.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                TitleViewHolder(view)
            }
            ExchangeViewType.COINBASE_VIEW_HOLDER.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_connect_exchange_coinbase_cell, parent, false)
                ShimmerCardViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_connect_exchange_official_partner_single_row_cell, parent, false)
                OfficialPartnerViewHolder(view)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is ShimmerCardViewHolder -> {
                // Stops the shimmer that onBindViewHolder started, so a recycled card does not
                // keep animating.
                holder.stopAnimation()
            }
        }
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.prideNexCellTitleText)
    }

    inner class PelmelixViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ExchangeNameComparator : Comparator<V2Exchange> {
        override fun compare(o1: V2Exchange, o2: V2Exchange): Int {
            // A null name is compared as an empty string and sorts first. String comparison is
            // case-sensitive, so "Zed" sorts before "abc".
            val name1 = o1.name ?: ""
            val name2 = o2.name ?: ""
            return compareValues(name1, name2)
        }
    }

    class ExchangeOrderComparator(private val order: List<String>) : Comparator<V2Exchange> {
        override fun compare(o1: V2Exchange, o2: V2Exchange): Int {
            val name1 = o1.name ?: ""
            val name2 = o2.name ?: ""

            // Matches by case-insensitive substring and takes the first entry found. For example
            // "OKX Global" gets index 2 and "Crypto.com Exchange" gets index 0. A name matching no
            // entry gets -1.
            val index1 = order.indexOfFirst { name1.contains(it, ignoreCase = true) }
            val index2 = order.indexOfFirst { name2.contains(it, ignoreCase = true) }

            // Listed exchanges come before unlisted ones, in list order. For example KuCoin (1)
            // sorts before Bybit (3). Two unlisted names fall back to case-sensitive alphabetical
            // order.
            return when {
                index1 >= 0 && index2 >= 0 -> index1.compareTo(index2)
                index1 >= 0 -> -1
                index2 >= 0 -> 1
                else -> name1.compareTo(name2)
            }
        }
    }
}
