/*
 * Caches an item row's title and selected-dot views once per RecyclerView holder, so rebinding
 * avoids repeated view lookups.
 */
package strategy.selection

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

class StrategyItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val titleText: TextView = itemView.findViewById(R.id.strategySelectionItemRowText)
    val selectedDot: TextView = itemView.findViewById(R.id.strategySelectionItemSelectedDot)
}
