/*
 * Shows a list of BaseConfigModel entries in a RecyclerView as two kinds of rows: title rows that
 * show only a title, and menu rows that show an image, a title and a description. Each entry's
 * viewType picks the row kind through getItemViewType. onCreateViewHolder then inflates the
 * matching layout, and onBindViewHolder fills it by checking the holder's class. Only menu rows
 * report taps, passing the row position to onItemClickListener, which the owner sets after
 * construction.
 */
package app.baseconfig

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

class BaseConfigAdapter(val items: ArrayList<BaseConfigModel>)
    :RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    // Listener
    var onItemClickListener: ((Int) -> Unit)? = null


    companion object {

        /**
         * Compared with BaseConfigModel.viewType; any other value falls back to a title row in
         * onCreateViewHolder.
         */
        const val VIEW_TYPE_TITLE = 1
        const val VIEW_TYPE_MENU_ITEM= 2
    }

    inner class BaseConfigTitleViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.baseConfigTitleCellTitleText)



    }

    inner class BaseConfigMenuViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val image: ImageView = view.findViewById(R.id.baseConfigMenuCellImageView)
        val title: TextView = view.findViewById(R.id.baseConfigMenuCellTitleText)
        val description: TextView = view.findViewById(R.id.baseConfigMenuCellDescriptionText)


    }


    // METHODS
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemSelected = items[position]

        // Branches on the holder class, not on the view type, so an entry with an unknown viewType
        // gets a title holder and only its title is bound.
        if (holder is BaseConfigTitleViewHolder) {

            holder.title.text = itemSelected.title


        } else if (holder is BaseConfigMenuViewHolder) {

            holder.title.text = itemSelected.title
            holder.description.text = itemSelected.description
            // image must be a drawable resource id, such as R.drawable values.
            holder.image.setImageResource(itemSelected.image)
            // The listener is read when the tap happens, so it may be set after binding; the
            // position passed is the one captured at bind time.
            holder.itemView.setOnClickListener {
                onItemClickListener?.invoke(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when(viewType) {
            VIEW_TYPE_TITLE -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.base_config_title_cell_single_row, parent, false )
                return BaseConfigTitleViewHolder(view)
            }
            VIEW_TYPE_MENU_ITEM -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.base_config_menu_item_cell_single_row, parent, false )
                return BaseConfigMenuViewHolder(view)
            }
            else -> {
                // Default to title view
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.base_config_title_cell_single_row, parent, false )
                return BaseConfigTitleViewHolder(view)
            }
        }
    }
}
