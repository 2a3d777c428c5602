/*
 * Shows a read-only list of setting name and value pairs, one row per SettingPair in the given
 * list, and every row uses the same layout.
 */
package app.positions.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

import edithopper.setting.SettingPair

class SettingsAdapter(
    val items: List<SettingPair>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Looks up both text views once, when the row is created, so that binding only has to set
     * text.
     */
    class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.settingName)
        val valueView: TextView = itemView.findViewById(R.id.settingValue)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only one holder type is ever created, so this branch always matches; the entry's name
        // and value replace whatever the recycled row showed before.
        when (holder) {
            is SettingViewHolder -> {
                holder.nameView.text = items[position].settingName
                holder.valueView.text = items[position].settingValue
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SettingViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.positions_ta_recycler_single_row, parent, false)
        )
    }

}
