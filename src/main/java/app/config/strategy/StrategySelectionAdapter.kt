/*
 * Shows four strategy groups (built-in, user, market and AI) as one flat list of header and item
 * rows and reports the chosen strategy to the hosting screen. Each TypedEntry names its group
 * through order and its place in that group's list through index, so the caller must keep cells in
 * step with the four source lists. Built-in ids are used as is, while the other groups get a
 * user_, market_ or ai_ prefix; that string is both compared with selectedId for highlighting and
 * passed to onStrategySelected on click.
 */
package app.config.strategy

import strategy.BuiltInStrategy
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.RowType
import app.model.TypedEntry
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.strategy.config_strategy_selection_screen.HopperBaseConfigStrategySelectionScreen
import pelmelix.android.sdk.API.AI.General.GetAIs.HopperAPIGetAIsDataItem
import strategy.selection.StrategyHeaderViewHolder
import strategy.selection.StrategyItemViewHolder
import unnamed.Strategy

class StrategySelectionAdapter (
    val context: Context,
    var builtInStrategies: List<BuiltInStrategy>,
    var userStrategies: List<Strategy>,
    var marketStrategies: List<Strategy>,
    var aiStrategies: List<HopperAPIGetAIsDataItem>,

    var cells: List<TypedEntry>,
    var selectedId: String // Store the selected strategy ID
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = cells.size

    override fun getItemViewType(position:Int):Int{
        // HEADER entries map to the header view type, and every other type is inflated as an item
        // row; a null type throws here.
        return  cells[position].type!!.viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position:Int)
    {
        val cell = cells[position]
        // An order outside 0 to 3 matches no branch, so nothing is bound for that row.
        if (cell.order == 0)
        {
            if (cell.type == RowType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "Built-in Strategies"
            }
            else
            {
                // index is one-based within a group, so index 1 reads element 0; an index of 0 or
                // past the list end throws IndexOutOfBoundsException.
                val strategy = builtInStrategies[cell.index-1]
                (holder as StrategyItemViewHolder).titleText.text = strategy.name

                // Highlight the currently selected strategy
                if(selectedId == strategy.id) holder.titleText.setTextColor(Color.parseColor("#00B2C8")) else holder.titleText.setTextColor(Color.parseColor("#FFFFFF"))


                // A new listener capturing this strategy is set on every bind; the cast needs the
                // adapter's context to be a HopperBaseConfigStrategySelectionScreen, otherwise a
                // click throws ClassCastException.
                holder.itemView.setOnClickListener {
                    // Pass the strategy ID when selected
                    (context as HopperBaseConfigStrategySelectionScreen).onStrategySelected(strategy.id)
                }
            }
        }
        else if (cell.order == 1)
        {
            if (cell.type == RowType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "User Strategies"
            }
            else
            {
                val strategy = userStrategies[cell.index-1]
                (holder as StrategyItemViewHolder).titleText.text = strategy.name

                // The prefix keeps groups apart: a user strategy with id 5 matches selectedId
                // user_5, not a built-in strategy whose id is 5.
                if(selectedId == ("user_" + strategy.id)) holder.titleText.setTextColor(Color.parseColor("#00B2C8")) else holder.titleText.setTextColor(Color.parseColor("#FFFFFF"))
                holder.itemView.setOnClickListener {
                    (context as HopperBaseConfigStrategySelectionScreen).onStrategySelected("user_" + strategy.id)
                }
            }
        }

        else if (cell.order == 2)
        {
            if (cell.type == RowType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "Market Strategies"
            }
            else
            {
                val strategy = marketStrategies[cell.index-1]
                (holder as StrategyItemViewHolder).titleText.text = strategy.name

                if(selectedId == ("market_" + strategy.id)) holder.titleText.setTextColor(Color.parseColor("#00B2C8")) else holder.titleText.setTextColor(Color.parseColor("#FFFFFF"))
                holder.itemView.setOnClickListener {
                    (context as HopperBaseConfigStrategySelectionScreen).onStrategySelected("market_" + strategy.id)
                }
            }
        }

        else if (cell.order == 3) {
            if (cell.type == RowType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "AI"
            }
            else {
                // AI items are HopperAPIGetAIsDataItem values rather than Strategy, but they are
                // read through the same name and id fields.
                val strategy = aiStrategies[cell.index-1]
                (holder as StrategyItemViewHolder).titleText.text = strategy.name

                if(selectedId == ("ai_" + strategy.id)) holder.titleText.setTextColor(Color.parseColor("#00B2C8")) else holder.titleText.setTextColor(Color.parseColor("#FFFFFF"))
                holder.itemView.setOnClickListener {
                    (context as HopperBaseConfigStrategySelectionScreen).onStrategySelected("ai_" + strategy.id)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == RowType.HEADER.viewType)
        {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.hopper_config_strategy_selection_header_row, parent, false)
            return StrategyHeaderViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.hopper_config_strategy_selection_item_row, parent, false)
        return StrategyItemViewHolder(view)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Recycling blanks the text and resets the color; for rows in groups 0 to 3,
        // onBindViewHolder sets the color again, so this value does not reach a bound item.
        if (holder is StrategyHeaderViewHolder) {
            holder.headerText.text = ""
        } else if (holder is StrategyItemViewHolder) {
            holder.titleText.text = ""
            holder.titleText.setTextColor(Color.parseColor("#00B2C8"))
        }
    }
}
