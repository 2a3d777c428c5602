/*
 * Holds the views of one output filter row, with an All, Info and Error control. Each control has
 * a clickable container, a label and an indicator card, found once when the holder is created so
 * binding code can restyle them without repeated lookups.
 */
package app.hopper.output

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class FilterCellViewHolder(
        view: View,
): RecyclerView.ViewHolder(view) {
    /**
     * The containers take the taps, the texts carry the labels, and the indicator cards below mark
     * the active filter.
     */
    val allButton: ConstraintLayout = view.findViewById(R.id.outputFilterAllButton1)
    val infoButton: ConstraintLayout = view.findViewById(R.id.outputFilterInfoButton1)
    val errorButton: ConstraintLayout = view.findViewById(R.id.outputFilterErrorButton1)

    val allText: TextView = view.findViewById(R.id.outputFilterAllText1)
    val infoText: TextView = view.findViewById(R.id.outputFilterInfoText1)
    val errorText: TextView = view.findViewById(R.id.outputFilterErrorText1)

    val allIndicator: CardView = view.findViewById(R.id.outputFilterAllIndicatorView1)
    val infoIndicator: CardView = view.findViewById(R.id.outputFilterInfoIndicatorView1)
    val errorIndicator: CardView = view.findViewById(R.id.outputFilterErrorIndicatorView1)


}
