/*
 * Feeds a RecyclerView from a list of AdvancedConfigMenuItem and draws each entry as one of three
 * row kinds: a title row, a main row with one text, or a row with a main text and a description.
 * The row kind comes from each item's position field. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it by checking which holder class it received. So the type
 * constants, the layouts and the holder classes must stay in step.
 */
package app.hopper.positions2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model3.AdvancedConfigMenuItem
import com.mellavel.R

class HopperCellAdapter(val context: Context, val items: ArrayList<AdvancedConfigMenuItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_MAIN = 2
        const val TYPE_DESCRIPTION = 3
    }

    override fun getItemCount(): Int { return items.size }

    override fun getItemViewType(position: Int): Int {
        // The returned number picks the row kind in onCreateViewHolder and should be one of the
        // TYPE_ constants; any other value, such as 0, still yields a title row through the
        // fallback branch.
        return items[position].position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Binding dispatches on the holder class rather than the view type, so a holder made by
        // the else branch for an unknown type is bound as a title and shows only the item's title.
        when(holder) {
            is TitleViewHolder -> {
                holder.titleText.text = item.title
            }
            is MainViewHolder -> {
                holder.mainText.text = item.title
            }
            is DescriptionViewHolder -> {
                holder.mainText.text = item.title
                holder.descriptionText.text = item.description
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_TITLE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_title_cell_single_row,
                    parent, false)
                TitleViewHolder(view)
            }
            TYPE_MAIN -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.create_hopper_manuel_configuration_main_cell_single_row,
                    parent, false)
                MainViewHolder(view)
            }
            TYPE_DESCRIPTION -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.create_hopper_manuel_configuration_description_cell_single_row,
                    parent, false)
                DescriptionViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_title_cell_single_row,
                    parent, false)
                TitleViewHolder(view)
            }
        }
    }

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.prideNexCellTitleText)
    }
    class MainViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainText: TextView = view.findViewById(R.id.createHopperAdvancedCellMainText)
    }
    class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainText: TextView = view.findViewById(R.id.createHopperAdvancedDescriptionCellMainText)
        val descriptionText: TextView = view.findViewById(R.id.createHopperAdvancedDescriptionCellDescriptionText)
    }
}
