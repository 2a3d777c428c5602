/*
 * Builds the onboarding list of bot choices and shows each one as a card with two faces. At
 * construction it checks TradingBotConfig's autoSync flag to decide whether the copy bot leads the
 * list. onBindViewHolder then writes each entry's icon, labels and information text into its card.
 * The learn-more and close buttons switch a card between its main and information faces. A tap on
 * the card passes the item to listener only while the main face is showing, and opening the
 * information face logs an analytics event with the bot label.
 */
package app.onboarding.botselection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.botselection.BotSelectionCellViewHolder
import app.botselection.CopyHopperViewHolder
import app.onboarding.viewtype.BotViewType
import app.onboarding3.OnboardingBotType

import com.mellavel.R

/**
 * One card is shown per entry in items, and the Context is used only to resolve the strings for
 * those entries while the adapter is being constructed.
 */
class BotSelectionAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned once in init, with four entries when autoSync is on and three otherwise; every
     * position lookup below indexes into it, so valid positions run from 0 to size minus one.
     */
    private var items: List<OnboardingBotType>
    /**
     * Receives the tapped bot; while it is null, taps do nothing because onItemClicked uses a safe
     * call.
     */
    var listener: ((item: OnboardingBotType) -> Unit)? = null

    init {
        /** The copy bot is only listed when auto sync is enabled. **/
        if (TradingBotConfig.instance.autoSync) {
            // Each entry is built from an icon resource and six strings resolved now, so the
            // labels follow the Context's locale at the time the adapter is created.
            val copyHopper = OnboardingBotType(
                R.drawable.ic_onboarding_copy_hopper_icon,
                context.getString(R.string.copy_bot),
                context.getString(R.string.easy),
                context.getString(R.string.onboarding_select_cyrinor_desc),
                context.getString(R.string.no_tough_settings),
                context.getString(R.string.almost_no_control),
                context.getString(R.string.utilize_dallabex)
            )

            val followSignals = OnboardingBotType(
                R.drawable.ic_onboarding_follow_signals_icon,
                context.getString(R.string.follow_signals),
                context.getString(R.string.medium),
                context.getString(R.string.trade_based_on_signals),
                context.getString(R.string.easy_more_control),
                context.getString(R.string.slightly_complicated),
                context.getString(R.string.utilize_follow_signal)
            )

            val tradingBot = OnboardingBotType(
                R.drawable.ic_onboarding_trading_bot_icon,
                context.getString(R.string.trading_bot),
                context.getString(R.string.easy),
                context.getString(R.string.full_control),
                context.getString(R.string.trading_bot_item_two),
                context.getString(R.string.needs_monitoring),
                context.getString(R.string.utilize_trading_bot)
            )

            val portfolioBot = OnboardingBotType(
                R.drawable.onboarding_portfolio_icon,
                context.getString(R.string.portfolio_bot),
                context.getString(R.string.easy),
                context.getString(R.string.long_term_dca),
                context.getString(R.string.proven_low_risk),
                context.getString(R.string.low_amount_action),
                context.getString(R.string.portfolio_bot_info)
            )

            // Order here is display order: with autoSync on, position 0 is the copy bot and the
            // portfolio bot sits at position 3.
            items = listOf(
                copyHopper,
                followSignals,
                tradingBot,
                portfolioBot
            )
        } else {
            val followSignals = OnboardingBotType(
                R.drawable.ic_onboarding_follow_signals_icon,
                context.getString(R.string.follow_signals),
                context.getString(R.string.medium),
                context.getString(R.string.trade_based_on_signals),
                context.getString(R.string.easy_more_control),
                context.getString(R.string.slightly_complicated),
                context.getString(R.string.utilize_follow_signal)
            )

            val tradingBot = OnboardingBotType(
                R.drawable.ic_onboarding_trading_bot_icon,
                context.getString(R.string.trading_bot),
                context.getString(R.string.easy),
                context.getString(R.string.full_control),
                context.getString(R.string.trading_bot_item_two),
                context.getString(R.string.needs_monitoring),
                context.getString(R.string.utilize_trading_bot)
            )

            val portfolioBot = OnboardingBotType(
                R.drawable.onboarding_portfolio_icon,
                context.getString(R.string.portfolio_bot),
                context.getString(R.string.easy),
                context.getString(R.string.long_term_dca),
                context.getString(R.string.proven_low_risk),
                context.getString(R.string.low_amount_action),
                context.getString(R.string.portfolio_bot_info)
            )

            // Without the copy bot every bot moves up by one, so follow signals is at position 0
            // and getItemCount returns 3.
            items = listOf(
                followSignals,
                tradingBot,
                portfolioBot
            )
        }
    }

    /**
     * Switches a bound card to its information face; it is called only from the learn-more
     * listener set inside the safe-cast block of onBindViewHolder, so the holder passed here is a
     * BotSelectionCellViewHolder.
     */
    fun onDetailsClicked(holder: RecyclerView.ViewHolder, item: OnboardingBotType, view: View) {
        val premiumViewHolder = holder as BotSelectionCellViewHolder
        /*
         * Hide the main face of the cell and show the information face
         */
        premiumViewHolder.mainBackground.visibility = View.GONE
        premiumViewHolder.informationBackground.visibility = View.VISIBLE

        // Logged each time the face opens, so opening the same bot twice produces two events with
        // the same label.
        AnalyticsTracker.instance.logEvent("bot_type_info_selected", mapOf("botType" to item.botTypeLabel))
    }

    /**
     * Reverses onDetailsClicked without logging; it is wired to the information face's close
     * button.
     */
    fun onDetailsClosed(holder: RecyclerView.ViewHolder, view: View) {
        val premiumViewHolder = holder as BotSelectionCellViewHolder
        /*
         * Show the main face of the cell again and hide the information face
         */
        premiumViewHolder.mainBackground.visibility = View.VISIBLE
        premiumViewHolder.informationBackground.visibility = View.GONE
    }

    /**
     * Forwards a card tap to the listener of the given adapter, which onBindViewHolder passes as
     * this.
     */
    fun onItemClicked(holder: RecyclerView.ViewHolder, adapter: BotSelectionAdapter, item: OnboardingBotType, view: View) {
        val premiumViewHolder = holder as BotSelectionCellViewHolder
        /*
         * Check the visibility of 'mainBackground' layout
         * If it is 'visible', then user has not yet accessed the detailed information of bot
         * If it is 'gone', then user has already selected for 'more details' of bot
         */
        val isVisible = premiumViewHolder.mainBackground.visibility == View.VISIBLE
        // While a card shows its information face, taps on its body are ignored until the face is
        // closed.
        if (isVisible) {
            adapter.listener?.invoke(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the regular type for every position, so onCreateViewHolder always takes its first
     * branch.
     */
    override fun getItemViewType(position: Int): Int {
        TradingBotConfig.instance.tradingMode

        return BotViewType.REGULAR_VIEW_HOLDER.viewType
    }

    /**
     * Holders are recycled, so every bind rewrites the content, the visible face and the click
     * listeners from scratch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        TradingBotConfig.instance.tradingMode
        val item = items[position]
        (holder as? BotSelectionCellViewHolder)?.let {
            // Resetting to the main face keeps a card that was left open for one bot from
            // appearing open when it is reused for another.
            it.mainBackground.visibility = View.VISIBLE
            it.informationBackground.visibility = View.GONE
            // Each branch copies the entry at its own index, which equals position; no position
            // above 3 can arrive because items holds at most four entries.
            when (position) {
                0 -> {
                    it.botImage.setImageResource(items[0].botImageResource)
                    it.botType.text = items[0].botTypeLabel
                    it.difficultyText.text = items[0].botDifficultyLabel
                    it.firstItemText.text = items[0].firstItemLabel
                    it.secondItemText.text = items[0].secondItemLabel
                    it.thirdItemText.text = items[0].thirdItemLabel
                    it.informationText.text = items[0].infoTextLabel
                }
                1 -> {
                    it.botImage.setImageResource(items[1].botImageResource)
                    it.botType.text = items[1].botTypeLabel
                    it.difficultyText.text = items[1].botDifficultyLabel
                    it.firstItemText.text = items[1].firstItemLabel
                    it.secondItemText.text = items[1].secondItemLabel
                    it.thirdItemText.text = items[1].thirdItemLabel
                    it.informationText.text = items[1].infoTextLabel
                }
                2 -> {
                    it.botImage.setImageResource(items[2].botImageResource)
                    it.botType.text = items[2].botTypeLabel
                    it.difficultyText.text = items[2].botDifficultyLabel
                    it.firstItemText.text = items[2].firstItemLabel
                    it.secondItemText.text = items[2].secondItemLabel
                    it.thirdItemText.text = items[2].thirdItemLabel
                    it.informationText.text = items[2].infoTextLabel
                }
                3 -> {
                    it.botImage.setImageResource(items[3].botImageResource)
                    it.botType.text = items[3].botTypeLabel
                    it.difficultyText.text = items[3].botDifficultyLabel
                    it.firstItemText.text = items[3].firstItemLabel
                    it.secondItemText.text = items[3].secondItemLabel
                    it.thirdItemText.text = items[3].thirdItemLabel
                    it.informationText.text = items[3].infoTextLabel
                }
            }

            // These listeners capture this bind's item, and the next bind replaces them, so a
            // recycled card reports its current bot rather than a previous one.
            it.learnMoreButton.setOnClickListener { view ->
                onDetailsClicked(holder, item, view)
            }
            it.informationCloseButton.setOnClickListener { view ->
                onDetailsClosed(holder, view)
            }
            // A tap on the card outside its two buttons goes through onItemClicked, which decides
            // whether to notify the listener.
            it.itemView.setOnClickListener { view ->
                onItemClicked(holder, this, item, view)
            }
        }
        // A CopyHopperViewHolder receives no text or listeners, only the inactive copy-bot icon.
        if (holder is CopyHopperViewHolder) {
            holder.image.setImageResource(R.drawable.ic_onboarding_copy_hopper_inactive_icon)
        }
    }

    /**
     * An unknown view type falls back to the regular cell, so only DISABLED_VIEW_HOLDER produces
     * the placeholder layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == BotViewType.REGULAR_VIEW_HOLDER.viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; parent is still
            // passed so the row's layout params are resolved against it.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_bot_selection_single_row_cell, parent, false)
            return BotSelectionCellViewHolder(view)
        } else if (viewType == BotViewType.DISABLED_VIEW_HOLDER.viewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_bot_selection_simulated_copy_hopper_single_row, parent, false)
            return CopyHopperViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_bot_selection_single_row_cell, parent, false)
            return BotSelectionCellViewHolder(view)
        }
    }

}
