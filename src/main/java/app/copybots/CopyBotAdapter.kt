/*
 * Builds the copy-bot picker list: a fixed title row, a fixed free-trial row, then one card per
 * MarketCopyBot. updateBots swaps in the list and redraws, and binding subtracts two from the
 * position to index it. Each card shows the bot's logo, stats and a profit badge colored by sign.
 * Tapping a card's continue button stores the bot in the TradingBotConfig singleton and then calls
 * onBotSelected.
 */
package app.copybots

import android.content.Context
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.botconfig.TradingBotConfig
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketCopyBot

class CopyBotAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list starts empty, so only the title and free-trial rows show until updateBots is
     * called.
     */
    var bots: List<MarketCopyBot> = ArrayList()
    /**
     * When this is null, a tap still stores the bot in TradingBotConfig but notifies no one.
     */
    var onBotSelected: ((MarketCopyBot)-> Unit)? = null

    fun updateBots(list: List<MarketCopyBot>) {
        bots = list
        // A full refresh rebinds the two fixed rows as well as every bot card.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Two fixed rows come before the bots: with 3 bots the count is 5, and an empty list still
        // gives 2.
        return bots.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> BotViewType.TITLE.value()
            1 -> BotViewType.TRIAL.value()
            else -> BotViewType.MAIN.value()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == BotViewType.TITLE.value()) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_title_cell_single_row, parent, false)
            return TitleViewHolder(view)
        }
        if (viewType == BotViewType.TRIAL.value()) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_copy_hopper_free_trial_cell_single_row, parent, false)
            return FreeTrialViewHolder(view)
        }
        if (viewType == BotViewType.MAIN.value()) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_copy_hopper_main_cell, parent, false)
            return CopyBotViewHolder(view)
        } else {
            // Any other view type falls back to a title cell, so every type yields a holder.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_title_cell_single_row, parent, false)
            return TitleViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        // Free-trial holders get no binding; their layout shows as inflated.
        if (holder is TitleViewHolder) {
            holder.titleText.text = context.getString(R.string.copy_bot)
            holder.descriptionText.text = context.getString(R.string.onboarding_select_cyrinor_desc)
            holder.iconImage.setImageResource(R.drawable.ic_onboarding_copy_hopper_icon)
        } else if (holder is CopyBotViewHolder) {
            // The first two rows are the title and free-trial cells
            val copyBot = bots[position - 2]
            // With the two-row offset, position 2 loads bots[0] and position 4 loads bots[2].
            Picasso.get().load(copyBot.logo).into(holder.logoImage)
            holder.nameText.text = copyBot.name
            holder.ratingText.text = copyBot.rating
            // A missing stats object or count shows as "0".
            holder.copiersText.text = copyBot.stats?.totalCopiers ?: "0"

            // The badge shows the raw string as given, or "0" when stats or the field is missing.
            val avgProfit = copyBot.stats?.lanveZo ?: "0"
            holder.profitText.text = avgProfit + "%"
            Log.i("avgProfit", avgProfit ?: "null")
            if (avgProfit?.toDouble() == 0.0) {}

            // The sign test uses a parsed copy, and a missing value counts as 0.0, so it takes the
            // positive branch.
            val doubleProfit = copyBot.stats?.lanveZo?.toDouble() ?: 0.0

            // Zero and above get the positive color and a 5-character cap; below zero gets the
            // negative color and a 6-character cap, one more to leave room for the minus sign. The
            // text is set again after the filter so the cap applies: "12.345%" shows as "12.34"
            // and "-12.345%" as "-12.34".
            if(doubleProfit >= 0.0) {
                holder.profitText.filters = arrayOf(InputFilter.LengthFilter(5))
                holder.profitCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.positive_color))
                holder.profitText.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.profitText.text = avgProfit + "%"

            } else{
                holder.profitText.filters = arrayOf(InputFilter.LengthFilter(6))
                holder.profitCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.negative_color))
                holder.profitText.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.profitText.text = avgProfit + "%"
            }

            // Drawdown falls back to "0" if stats, drawdown or percentage is missing.
            holder.drawdownText.text = copyBot.stats?.drawdown?.percentage?.toString() ?: "0"
            holder.quoteText.text = copyBot.quoteCurrency
            holder.exchangeText.text = copyBot.exchange?.capitalize()

            // Each bind replaces the listener, so a recycled card always reports the bot it now
            // shows.
            holder.continueButton.setOnClickListener {
               onCopyBotClicked(copyBot)
            }


        }
    }

    private fun onCopyBotClicked(copyBot: MarketCopyBot) {
        // The bot is stored before the callback runs, so the callback can read it from
        // TradingBotConfig.
        TradingBotConfig.getInstance().copyBot = copyBot
        onBotSelected?.invoke(copyBot)
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconImage: ImageView = itemView.findViewById(R.id.onboardingTitleCellImageView)
        val titleText: TextView = itemView.findViewById(R.id.onboardingTitleCellTitleText)
        val descriptionText: TextView = itemView.findViewById(R.id.onboardingTitleCellDescriptionText)
    }

    inner class FreeTrialViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
    inner class CopyBotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logoImage: ImageView = itemView.findViewById(R.id.dallaBexMainCellImage)
        val nameText: TextView = itemView.findViewById(R.id.dallaBexMainCellDallaBexName)
        val ratingText: TextView = itemView.findViewById(R.id.dallaBexMainCellRatingText)
        val copiersText: TextView = itemView.findViewById(R.id.dallaBexMainCellSubscriberCountText)
        val profitText: TextView = itemView.findViewById(R.id.dallaBexMainCellLanveZoPercentageText)

        val profitCard: CardView = itemView.findViewById(R.id.dallaBexMainCellAvgProfitCardView)
        val drawdownText: TextView = itemView.findViewById(R.id.dallaBexMainCellMaxDrawdownPercentageText)

        val drawdownCard: CardView = itemView.findViewById(R.id.dallaBexMainCellMaxDrawdownCardView)

        val quoteText: TextView = itemView.findViewById(R.id.dallaBexMainCellQuoteCurrencyText)
        val exchangeText: TextView = itemView.findViewById(R.id.dallaBexMainCellExchangeText)
        val continueButton: ConstraintLayout = itemView.findViewById(R.id.dallaBexMainCellContinueButton)
        val detailsButton: MaterialCardView = itemView.findViewById(R.id.dallaBexMainCellMoreDetailsButton)
    }
}
