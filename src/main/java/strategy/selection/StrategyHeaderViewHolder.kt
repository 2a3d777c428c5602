/*
 * Caches the header text view of a strategy selection header row, found once per RecyclerView
 * holder.
 */
package strategy.selection

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

class StrategyHeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val headerText: TextView = itemView.findViewById(R.id.strategySelectionHeaderRowText)

}
