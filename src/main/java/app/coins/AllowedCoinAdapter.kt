package app.coins

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.decode.SvgDecoder
import com.mellavel.R
import com.squareup.picasso.Picasso
import java.util.Locale
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

/**
 * Shows one row per entry in coins, in list order. The adapter only reads the list.
 */
class AllowedCoinAdapter(
    private val context: Context,
    private val coins: List<String>
) : RecyclerView.Adapter<AllowedCoinAdapter.CoinViewHolder>() {

    // ViewHolder class to hold the views for each item
    inner class CoinViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.coinIcon)
        val symbol: TextView = view.findViewById(R.id.coinSymbol)
    }

    // Applies the fall-down animation to an item when it is bound
    private fun animateItem(view: View, position: Int) {
        val animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down)
        // Calculate delay based on the position for a staggered effect
        animation.startOffset = (position * 75).toLong()
        view.startAnimation(animation)
    }

    // Create a ViewHolder when the RecyclerView needs a new one
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.allowed_coin_row_item, parent, false)
        return CoinViewHolder(view)
    }

    // Helper function to load the coin icon based on the symbol
    private fun loadCoinIcon(symbol: String, imageView: ImageView) {
        val imageLoader = ImageLoader.Builder(context).okHttpClient(HopperAPIEnvironment.localClient)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()

        // The symbol is uppercased here, so the lowercase form passed from onBindViewHolder still
        // resolves to the same file name.
        val iconUrl = "https://cdn.coin-icons.example/images/exchange/currencies/${symbol.uppercase()}.png"
        Picasso.get()
            .load(iconUrl)
            .into(imageView)
    }

    // Bind data to the views in the ViewHolder and apply animations
    override fun onBindViewHolder(holder: CoinViewHolder, position: Int) {
        val coin = coins[position]
        loadCoinIcon(coin.lowercase(), holder.icon)

        // The label is always uppercase, whatever case the list stores.
        holder.symbol.text = coin.uppercase()

        // Animate the item when it is bound to the holder
        animateItem(holder.itemView, position)
    }

    // Return the total number of items in the coins list
    override fun getItemCount(): Int = coins.size
}
