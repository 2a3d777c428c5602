/*
 * Caches the label and switch of a strategy switch row, found once at construction, for an adapter
 * to bind on reuse.
 */
package aistrategy.ui

import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

internal class StrategySwitchViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    val cellText: TextView = itemView.findViewById(R.id.aiStrategySelectionSwitchCellText)
    val switchControl: Switch = itemView.findViewById(R.id.aiStrategySelectionSwitchCellSwitch)

}
