/*
 * Builds a fixed five-row onboarding list in which the user picks a trading bot risk level.
 * getItemViewType maps position 0 to a title row, position 1 to an expandable info row and
 * positions 2 to 4 to risk rows. onCreateViewHolder picks a layout and holder from that type, and
 * onBindViewHolder fills each holder according to its class and position. A tap on a risk row goes
 * through onRiskClicked to riskCallback, and the info row's buttons open and close its card
 * through the companion's showInfo and hideInfo.
 */
package onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import cells.CellType

class OnboardingAdapter(
  val context: Context,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set by the owner to receive the chosen level as "low", "medium" or "high"; while it is null,
     * taps on risk rows do nothing.
     */
    var riskCallback: ((s: String) -> Unit)? = null

    override fun getItemCount(): Int {
        // The count is fixed, so the set of rows never changes and positions 2 to 4 always stand
        // for the three risk levels.
        return 5
    }

    /**
     * Holds no views, because the title row and the fallback row are static and need no binding.
     */
    inner class BotSelectionViewHolder(view: View): RecyclerView.ViewHolder(view)

    inner class TradingBotViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val riskImage: ImageView = view.findViewById(R.id.tradingBotCellRiskImage) as ImageView
        val titleText: TextView = view.findViewById(R.id.tradingBotCellTitleText) as TextView
        val descriptionText: TextView = view.findViewById(R.id.tradingBotCellDescriptionText) as TextView
    }

    inner class ExpandableInfoViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.onboardingExpandableInfoCellTitleText) as TextView
        val descriptionText: TextView = view.findViewById(R.id.onboardingExpandableInfoCellText) as TextView
        val infoButton: ConstraintLayout = view.findViewById(R.id.onboardingExpandableInfoCellInfoButton) as ConstraintLayout
        val infoImage: ImageView = view.findViewById(R.id.onboardingExpandableInfoCellInfoImage) as ImageView
        val infoText: TextView = view.findViewById(R.id.onboardingExpandableInfoCellText) as TextView
        val cardView: CardView = view.findViewById(R.id.onboardingExpandableInfoCellCardView) as CardView
        val closeButton: ConstraintLayout = view.findViewById(R.id.onboardingExpandableInfoCellCloseButton) as ConstraintLayout
    }

    /**
     * Positions outside 2 to 4 fall through the when and send nothing; for example, position 3
     * sends "medium".
     */
    fun onRiskClicked(position: Int, v: View) {
        when(position) {
            2 -> riskCallback?.invoke("low")
            3 -> riskCallback?.invoke("medium")
            4 -> riskCallback?.invoke("high")
        }
    }

    companion object {
        /**
         * Callers must pass an ExpandableInfoViewHolder, because the holder is cast before use;
         * the view argument is not read.
         */
        fun showInfo(holder: RecyclerView.ViewHolder, v: View) {
            (holder as ExpandableInfoViewHolder).cardView.visibility = View.VISIBLE
            holder.infoImage.setImageResource(R.drawable.ic_selected_info_button_icon)
        }

        /**
         * Undoes showInfo: it collapses the card so it takes no space and restores the default
         * info icon.
         */
        private fun hideInfo(holder: RecyclerView.ViewHolder, v: View) {
            (holder as ExpandableInfoViewHolder).cardView.visibility = View.GONE
            holder.infoImage.setImageResource(R.drawable.ic_copy_hopper_info_icon)
        }
    }

    // Position 0 is the title, 1 the info cell, the rest are risk options
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> CellType.TITLE_CELL.viewType
            1 -> CellType.INFO_CELL.viewType
            else -> CellType.MAIN_CELL.viewType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The else branch covers view types other than the three that getItemViewType returns, so
        // this adapter's own rows never reach it.
        return when (viewType) {
            CellType.TITLE_CELL.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_title_cell_single_row, parent, false)
                BotSelectionViewHolder(view)
            }
            CellType.MAIN_CELL.viewType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_trading_bot_cell_single_row, parent, false)
                TradingBotViewHolder(view)
            }
            CellType.INFO_CELL.viewType -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_configure_exchange_clickable_info_cell, parent, false)
                        ExpandableInfoViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_bot_selection_single_row_cell, parent, false)
                return BotSelectionViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is BotSelectionViewHolder) {
            return
        } else if(holder is ExpandableInfoViewHolder) {
            holder.titleText.text = context.getString(R.string.onboarding_trading_bot_info)
            holder.descriptionText.text = context.getString(R.string.onboarding_trading_bot_info_desc)

            holder.infoButton.setOnClickListener { v ->
                showInfo(holder, v)
            }
            holder.closeButton.setOnClickListener{ v ->
                hideInfo(holder, v)
            }
            // Each bind collapses the card, so an info row that is reused or rebound starts
            // closed, whatever the user had opened before.
            holder.cardView.visibility = View.GONE

        } else if(holder is TradingBotViewHolder) {
            // The icon and texts are chosen by position; for example, position 4 gets the hard
            // icon and the high risk strings.
            when(position) {
                2 -> {
                    holder.riskImage.setImageResource(R.drawable.ic_bot_settings_easy_icon)
                    holder.titleText.text = context.getString(R.string.low_risk)
                    holder.descriptionText.text = context.getString(R.string.low_risk_desc)
                }
                3 -> {
                    holder.riskImage.setImageResource(R.drawable.ic_bot_settings_medium_icon)
                    holder.titleText.text = context.getString(R.string.medium_risk)
                    holder.descriptionText.text = context.getString(R.string.medium_risk_desc)
                }
                4 -> {
                    holder.riskImage.setImageResource(R.drawable.ic_bot_settings_hard_icon)
                    holder.titleText.text = context.getString(R.string.high_risk)
                    holder.descriptionText.text = context.getString(R.string.high_risk_desc)
                }
            }
            // The listener captures the position at bind time, which stays correct because the
            // five rows never move or change.
            holder.itemView.setOnClickListener {
                onRiskClicked(position, it)
            }

        }
    }
}
