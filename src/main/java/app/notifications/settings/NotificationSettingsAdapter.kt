/*
 * Drives a fixed four-row notification settings list: an info row, one switch row with a
 * description, then two switch rows without one. The row type comes only from the position.
 * onCreateViewHolder picks the layout and holder from that type. Switch holders receive the
 * context and position at bind time, with no item data from this adapter. Recycling clears the
 * click listener on each switch row's view.
 */
package app.notifications.settings

import app.notifications.NotificationViewType
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.botnotifications.NoDescriptionSwitchViewHolder
import app.botnotifications.PlainViewHolder
import app.botnotifications.SwitchCellViewHolder
import com.mellavel.R

class NotificationSettingsAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // The count is fixed and must match the positions mapped in getItemViewType.
        return 4
    }

    override fun getItemViewType(position: Int): Int {
        return when(position)
        {
            // Positions 2 and 3 both fall to NO_DESCRIPTION, as would any position above 3.
            0 -> NotificationViewType.INFO_VIEW_HOLDER.value
            1 -> NotificationViewType.SWITCH_VIEW_HOLDER.value
            else -> NotificationViewType.NO_DESCRIPTION.value
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The info row takes no data, so nothing is bound.
        if(holder is PlainViewHolder)
        {

        }
        else if(holder is SwitchCellViewHolder)
        {
            // Only the context and the row position are passed; the holder works out its content
            // from these.
            holder.bind(context, position)
        }
        else if(holder is NoDescriptionSwitchViewHolder)
        {
            holder.bind(context, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == NotificationViewType.INFO_VIEW_HOLDER.value)
        {
            // Inflates with the adapter's context rather than the parent's, so the row takes that
            // context's theme.
            val v = LayoutInflater.from(context).inflate(R.layout.copy_hopper_bot_notifications_info_cell_single_row, parent, false)
            return PlainViewHolder(v)
        }
        else if(viewType == NotificationViewType.SWITCH_VIEW_HOLDER.value)
        {
            val v = LayoutInflater.from(context).inflate(R.layout.copy_hopper_bot_notifications_switch_cell_single_row, parent, false)
            return SwitchCellViewHolder(v)
        }
        else if(viewType == NotificationViewType.NO_DESCRIPTION.value)
        {
            val v = LayoutInflater.from(context).inflate(R.layout.copy_hopper_bot_notifications_no_description_cell_single_row, parent, false)
            return NoDescriptionSwitchViewHolder(v)
        }
        else
        {
            // Any unmatched type falls back to the info row.
            val v = LayoutInflater.from(context).inflate(R.layout.copy_hopper_bot_notifications_info_cell_single_row, parent, false)
            return PlainViewHolder(v)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if(holder is PlainViewHolder)
        {
        }
        else if(holder is SwitchCellViewHolder)
        {
            holder.view.setOnClickListener(null)
        }
        else if(holder is NoDescriptionSwitchViewHolder)
        {
            holder.view.setOnClickListener(null)
        }
    }


}
