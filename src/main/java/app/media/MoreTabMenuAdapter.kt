/*
 * Builds the rows of the "more" tab menu, all from a single layout held in MenuCellViewHolder.
 * onBindViewHolder uses each row's position to choose its background, divider visibility, title
 * color and click action. Rows 0 through 4 each call a different MoreTabMenuListener method. The
 * row order in the list must therefore match that fixed mapping, or taps reach the wrong action.
 */
package app.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.positions.model.MoreTabMenuItem

import com.mellavel.R

/**
 * context resolves the drawables and colors during binding, and list is read by position, so its
 * order fixes which action each row triggers.
 */
class MoreTabMenuAdapter(val context: Context, val list: ArrayList<MoreTabMenuItem>,
                         val listener: MoreTabMenuListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    /**
     * The row count is the list size, so entries past index 4 still appear, even though none of
     * them has an action.
     */
    override fun getItemCount(): Int {
        return list.size;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: MoreTabMenuItem = list[position]
        // onCreateViewHolder only ever creates MenuCellViewHolder, so this check passes for every
        // row.
        if (holder is MenuCellViewHolder) {
            holder.title.text = item.getTitle()
            // The item's icon is a drawable resource id.
            holder.icon.setImageResource(item.getIcon())
            // Holders are recycled, so the color is reset first; otherwise a holder that last
            // showed row 4 would carry the logout color into another row.
            holder.title.setTextColor(holder.defaultTitleColor)

            // Row 0 gets the top background, rows 1 to 3 the regular one and row 4 the bottom one.
            // Rows after index 4 get the regular look, and their click listener is cleared in
            // this branch.
            when (position) {
                0 -> {
                    holder.container.background =
                        ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_top_cell_background)
                    // A visible divider separates this row from the one below it.
                    holder.bottomLine.visibility = View.VISIBLE
                    holder.itemView.setOnClickListener { view ->
                        holder1MenuOptionClick(view)
                    }
                }
                1 -> {
                    holder.container.background =
                        ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_regular_cell_background)
                    holder.bottomLine.visibility = View.VISIBLE
                    holder.itemView.setOnClickListener { view ->
                        sencondOptionWasClicked(view)
                    }
                }
                2 -> {
                    holder.container.background =
                        ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_regular_cell_background)
                    holder.bottomLine.visibility = View.VISIBLE
                    holder.itemView.setOnClickListener { view ->
                        thirdOptionWasClicked(view)
                    }
                }
                3 -> {
                    holder.container.background =
                        ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_regular_cell_background)
                    holder.bottomLine.visibility = View.VISIBLE
                    holder.itemView.setOnClickListener { view ->
                        fourthOptionWasClicked(view)
                    }
                }
                4 -> {
                    holder.container.background =
                        ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_bottom_cell_background)
                    // The divider is hidden here because row 4 already uses the bottom background.
                    holder.bottomLine.visibility = View.INVISIBLE
                    // Only row 4 sets a title color; the other rows keep the layout's color.
                    holder.title.setTextColor(ContextCompat.getColor(context, R.color.logout_text_color))
                    holder.itemView.setOnClickListener { view ->
                        fithOptionWasClicked(view)
                    }
                }
                else -> {
                    holder.container.background =
                        ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_regular_cell_background)
                    holder.bottomLine.visibility = View.VISIBLE
                    // Without this, a recycled holder would keep the click handler of the row it
                    // last displayed.
                    holder.itemView.setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Each of these handlers ignores the clicked view and only forwards the tap to the matching
     * listener method.
     */
    private fun fithOptionWasClicked(view: View) {
        listener.onDeleteAccountSelected()
    }

    private fun fourthOptionWasClicked(view: View) {
        listener.onAppSettingsSelected()
    }

    private fun thirdOptionWasClicked(view: View) {
        listener.onLegalSelected()
    }

    private fun sencondOptionWasClicked(view: View) {
        listener.onSupportSelected()
    }

    private fun holder1MenuOptionClick(view: View) {
        listener.onUserProfileSelected()
    }

    /**
     * viewType is not used, because every row uses the same single-row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell = LayoutInflater.from(parent.context)
            .inflate(R.layout.more_tab_menu_cell_single_row, parent, false)
        return MenuCellViewHolder(cell)
    }

    inner class MenuCellViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.moreTabMenuCellIcon)
        val title: TextView = view.findViewById(R.id.moreTabMenuCellTitleText)
        /**
         * This is read once, when the holder is built and before any binding changes the color, so
         * it keeps the layout's original color list for later resets.
         */
        val defaultTitleColor = title.textColors
        val container: ConstraintLayout = view.findViewById(R.id.moreTabMenuCellView)
        /**
         * The divider is looked up as a CardView, and binding only toggles its visibility.
         */
        val bottomLine: CardView = view.findViewById(R.id.moreTabMenuCellBottomLine)
    }
}
