/*
 * Holds the header row's text and info icon, looked up once at construction, so a RecyclerView
 * adapter can bind them directly.
 */
package aistrategy.ui

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

internal class StrategyHeaderViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    val headerText: TextView = itemView.findViewById(R.id.aiStrategySelectionHeaderRowText)
    val infoIcon: ConstraintLayout = itemView.findViewById(R.id.aiStrategySelectionInfoIcon)

}
