package menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import rating.option.CopyHopperMenuItem

/**
 * Binds each CopyHopperMenuItem to a row and reports taps through itemClickListener as the adapter
 * position.
 */
class CopyHopperMenuAdapter (val items: ArrayList<CopyHopperMenuItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var itemClickListener: ((position: Int) -> Unit)? = null


    /**
     * Does nothing while itemClickListener is null.
     */
    private fun notifyItemClicked(adapter: CopyHopperMenuAdapter, position: Int, view: View) {
        adapter.itemClickListener?.invoke(position)

    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // onCreateViewHolder only ever returns CopyHopperViewHolder, so this check always passes
        // for holders made here.
        if (holder is CopyHopperViewHolder) {
            holder.titleText.text = item.title
            holder.descriptionText.text = item.description
            // item.code is used as a drawable resource id.
            holder.icon.setImageResource(item.code)
            // Top and bottom rows get their own backgrounds; the bottom row hides its divider line.
            when (position) {
                // Every branch sets both the background and the divider, because a recycled row
                // keeps whatever its previous bind left.
                0 -> {
                    holder.rootLayout.background = ContextCompat.getDrawable(
                        (holder.itemView.context),
                        R.drawable.copy_hopper_menu_top_cell_background
                    )
                    holder.bottomLine.visibility = View.VISIBLE

                }
                // Only position 4 gets the bottom-cell background and the hidden divider.
                4 -> {
                    holder.rootLayout.background = ContextCompat.getDrawable(
                        (holder.itemView.context),
                        R.drawable.copy_hopper_menu_bottom_cell_background
                    )
                    holder.bottomLine.visibility = View.INVISIBLE

                }
                else -> {
                    holder.rootLayout.background = ContextCompat.getDrawable(
                        (holder.itemView.context),
                        R.drawable.copy_hopper_menu_regular_cell_background
                    )
                    holder.bottomLine.visibility = View.VISIBLE
                }
            }
            // The position captured here is the one at bind time.
            holder.itemView.setOnClickListener { notifyItemClicked(this, position, it) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.copy_hopper_menu_cell_single_row, parent, false)
        return CopyHopperViewHolder(view)
    }

    /**
     * Every id below must exist in copy_hopper_menu_cell_single_row. A missing one makes
     * construction throw.
     */
    inner class CopyHopperViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootLayout: ConstraintLayout = view.findViewById(R.id.welvoRiaCellView)
        val icon: ImageView = view.findViewById(R.id.welvoRiaCellIcon)
        val titleText: TextView = view.findViewById(R.id.welvoRiaCellTitleText)
        val descriptionText: TextView = view.findViewById(R.id.welvoRiaCellDescriptionText)
        val bottomLine: CardView = view.findViewById(R.id.welvoRiaCellBottomLine)
    }
}
