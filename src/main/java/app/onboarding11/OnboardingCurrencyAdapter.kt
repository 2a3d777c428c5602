/*
 * Lists the coins picked during onboarding below a title row, matching each picked ticker against
 * the currency list held by TradingBotConfig. Position 0 is the title, so getItemCount adds one
 * and each coin row reads coinNames at position minus one. names and tickers are scratch lists,
 * rebuilt on every coin-row bind from coinNames and currencies.
 */
package app.onboarding11

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.botconfig.TradingBotConfig
import app.celltype.OnboardingViewType
import app.image.CircleTransformation

import com.mellavel.R
import com.squareup.picasso.Picasso

import pelmelix.android.sdk.API.apiv2.currencies.V2Currency

import java.util.ArrayList

class OnboardingCurrencyAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
     var coinNames: List<String> = ArrayList()
     /**
      * Assigned once from TradingBotConfig when the adapter is created and never reassigned in
      * this class.
      */
     var currencies: List<V2Currency> = TradingBotConfig.instance.currencies
    var names: MutableList<String> = mutableListOf()
    var tickers: MutableList<String> = mutableListOf()

    /**
     * Keeps the given list reference and redraws every row, so the item count becomes list.size +
     * 1.
     */
    fun updateCoinNames(list: List<String>) {
        this.coinNames = list
        notifyDataSetChanged()
    }

    inner class SelectedCoinViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coinImage: ImageView = view.findViewById<ImageView>(R.id.onboardingSelectedCoinCellCoinImage)
        val coinName: TextView = view.findViewById<TextView>(R.id.onboardingSelectedCoinCellCoinName)
        val coinSymbol: TextView = view.findViewById<TextView>(R.id.onboardingSelectedCoinCellCoinSymbol)
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleImage: ImageView = view.findViewById<ImageView>(R.id.onboardingTitleCellImageView)
        val titleText: TextView = view.findViewById<TextView>(R.id.onboardingTitleCellTitleText)
        val descriptionText: TextView = view.findViewById<TextView>(R.id.onboardingTitleCellDescriptionText)
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return OnboardingViewType.TITLE_CELL.value
        }
        return OnboardingViewType.REGULAR_CELL.value
    }
    override fun getItemCount(): Int {
        return coinNames.count() + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleViewHolder) {
            holder.titleImage.visibility = View.GONE
            holder.titleText.text = context.getString(R.string.selected_currencies)
            // The first non-null of signal, strategy and copyBot picks the text, so with both a
            // signal and a strategy set, the signal text wins; with none set it is empty.
            holder.descriptionText.text = if (TradingBotConfig.instance.signal != null) {
                context.getString(R.string.coins_selected_signal_desc)
            } else if (TradingBotConfig.instance.strategy != null) {
                context.getString(R.string.coins_selected_strategy_desc)
            } else if (TradingBotConfig.instance.copyBot != null) {
                context.getString(R.string.coins_selected_dallabex_desc)
            } else {
                ""
            }
        } else if (holder is SelectedCoinViewHolder) {
            // Without this guard a coin holder at the title position would read coinNames[-1].
            if (position == 0){
                return //THIS IS PART OF TITLE VIEW HOLDER
            }

            val index = position - 1
            val coinSymbolValue = this.coinNames[index]
            // Shows the raw coin name first; the branch below overwrites it with the matched
            // ticker or clears it.
            holder.coinSymbol.text = coinSymbolValue
            this.names.clear()
            this.tickers.clear()
            // Matching ignores case. The lists follow coinNames order and hold one entry per
            // coin name, empty when it has no match.
            for (ticker in this.coinNames){
                // matched keeps only the first currency with an equal ticker, so duplicates in
                // currencies cannot push names and tickers out of step with coinNames; a null
                // ticker never matches, because null?.lowercase() stays null.
                var matched = false
                for (cr in this.currencies){
                    if (!matched && ticker.lowercase() == cr.ticker?.lowercase()){
                        matched = true
                        this.names.add(cr.name ?: "")
                        this.tickers.add(cr.ticker ?: "")
                    }
                }
                if (!matched){
                    this.names.add("")
                    this.tickers.add("")
                }
            }
            // An index past the matched lists, or an unmatched entry, clears both texts instead of throwing.
            if (index < this.tickers.count() && index < this.names.count() && this.tickers[index].isNotEmpty()){
                // The image path ends with the matched ticker in the currency's own letter case
                // plus .png, and Picasso loads it through CircleTransformation into coinImage.
                var url =
                       "https://cdn.tradingapp.example/images/exchange/currencies/" + this.tickers[index] + ".png";
                Picasso.get().load(url).transform(CircleTransformation()).into(holder.coinImage);
                holder.coinName.text = this.names[index];
                holder.coinSymbol.text = this.tickers[index];
            }
            else{
                holder.coinName.text = "";
                holder.coinSymbol.text = "";
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any value other than the two known types falls back to the title layout.
        if (viewType == OnboardingViewType.TITLE_CELL.value){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_title_cell_single_row,parent,false);
            return TitleViewHolder(view);
            }
        else if (viewType == OnboardingViewType.REGULAR_CELL.value){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_selected_coins_cell_single_row,parent,false);
            return SelectedCoinViewHolder(view);
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_title_cell_single_row,parent,false);
        return TitleViewHolder(view);
    }
}
