/*
 * Runs one collapsible card: tapping the header shows or hides a nested list, and populate fills
 * that list and sets the starting state. The click listener and populate share the expanded flag,
 * so each bind resets it until the next tap.
 */
package holders

import android.content.Context
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.connect.HowToConnectItem
import com.mellavel.R
import edit.hopper.positions.HowToConnectElementsAdapter

class HowToConnectViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * Tracks whether the nested list is shown. It starts false, but populate defaults it to true.
     */
    var expanded = false
    val rootView: View = view
    val cardView: CardView = view.findViewById(R.id.howToConectCellCardView)
    val titleConstraintLayout: ConstraintLayout = view.findViewById(R.id.howToConectCellTitleConstraintLayout)
    val titleText: TextView = view.findViewById(R.id.howToConectCellTitleText)
    val dropDownIcon: ImageView = view.findViewById(R.id.howToConectCellDropDownIcon)
    val expandableView: ConstraintLayout = view.findViewById(R.id.howToConectCellExpandableView)
    val elementsRecyclerView: RecyclerView = view.findViewById(R.id.howToConnectCellElementsRecyclerView)

    init {
        titleConstraintLayout.setOnClickListener {
            expanded = !expanded
            // This must run before the visibility change so the card animates from its old layout
            // to its new one.
            TransitionManager.beginDelayedTransition(cardView, AutoTransition())
            expandableView.visibility = if (expanded) View.VISIBLE else View.GONE
            dropDownIcon.animate().rotation(if (expanded) 180f else 0f).start()
        }
    }
    fun populate(items:List<HowToConnectItem>, expanded: Boolean = true){
        val ctx: Context = rootView.context
        // A new layout manager and adapter are made on every bind, so a recycled holder shows only
        // the latest items.
        elementsRecyclerView.layoutManager = LinearLayoutManager(ctx)
        val adapter = HowToConnectElementsAdapter(ctx, items)
        elementsRecyclerView.adapter = adapter
        this.expanded = expanded
        expandableView.visibility = if (expanded) View.VISIBLE else View.GONE
        // The angle is set directly rather than animated, so a recycled holder snaps to the right
        // arrow angle.
        dropDownIcon.rotation = if (this.expanded) 180f else 0f
    }
}
