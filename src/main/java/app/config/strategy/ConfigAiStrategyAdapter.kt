/*
 * Renders a list of TypedRange cells as a sectioned settings screen of header, item and switch
 * rows. getItemViewType maps each cell's CellType to a view type, onCreateViewHolder inflates the
 * layout and holder class for that type, and onBindViewHolder fills the row using the cell's
 * lowerBound as a section key. The cells list is the only state these calls share, so after
 * reassigning it a RecyclerView notify call is needed for counts and types to stay consistent.
 */
package app.config.strategy

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import aistrategy.ui.StrategyHeaderViewHolder
import aistrategy.ui.StrategyItemViewHolder
import aistrategy.ui.StrategySwitchViewHolder
import app.range.CellType
import app.range.TypedRange
import com.mellavel.R

class ConfigAiStrategyAdapter (
    val context: Context,
    var cells: List<TypedRange>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = cells.size

    override fun getItemViewType(position:Int):Int{
        // The non-null assertion makes a cell with a null type throw NullPointerException here,
        // before any holder is created.
        return  cells[position].type!!.viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position:Int)
    {
        val cell = cells[position]
        // lowerBound picks the section: 0 is basic settings, 1 is buying, and every other value,
        // negatives included, falls to the selling branch.
        if (cell.lowerBound == 0)
        {
            // The cast holds because onCreateViewHolder built a StrategyHeaderViewHolder for the
            // HEADER view type that getItemViewType returned for this same position.
            if (cell.type == CellType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "Basic Settings"
            }
            else if (cell.type == CellType.ITEM)
            {

            }
            else if (cell.type == CellType.SWITCH)
            {

            }
        }
        else if (cell.lowerBound == 1)
        {
            if (cell.type == CellType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "Buying"
            }
            else if (cell.type == CellType.ITEM)
            {

            }
            else if (cell.type == CellType.SWITCH)
            {

            }
        }
        else
        {
            if (cell.type == CellType.HEADER)
            {
                (holder as StrategyHeaderViewHolder).headerText.text = "Selling"
            }
            else if (cell.type == CellType.ITEM)
            {

            }
            else if (cell.type == CellType.SWITCH)
            {

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == CellType.HEADER.viewType)
        {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.hopper_config_ai_strategy_header_item_row, parent, false)
            return StrategyHeaderViewHolder(view)
        }
        if (viewType == CellType.ITEM.viewType)
        {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.hopper_config_ai_strategy_item_row, parent, false)
            return StrategyItemViewHolder(view)
        }
        if (viewType == CellType.SWITCH.viewType)
        {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.hopper_config_ai_strategy_switch_row, parent, false)
            return StrategySwitchViewHolder(view)
        }
        // A view type matching none of the three CellType values falls back to a header row, so an
        // unknown type still gets a view instead of an exception.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.hopper_config_ai_strategy_header_item_row, parent, false)
        return StrategyHeaderViewHolder(view)
    }
}
