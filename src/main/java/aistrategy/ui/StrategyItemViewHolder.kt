/*
 * Caches the four views of one strategy item row, found once from itemView at construction, so an
 * adapter can set the label, value, info icon and next arrow on each reuse.
 */
package aistrategy.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

internal class StrategyItemViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    val infoIcon: ConstraintLayout = itemView.findViewById(R.id.aiStrategySelectionItemInfoIcon)
    val rowText: TextView = itemView.findViewById(R.id.aiStrategySelectionItemRowText)
    val valueText: TextView = itemView.findViewById(R.id.aiStrategySelectionItemValueText)
    val nextButton: ImageView = itemView.findViewById(R.id.aiStrategySelectionItemNextButton)

}
