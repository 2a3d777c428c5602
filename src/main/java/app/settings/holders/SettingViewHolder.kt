/*
 * RecyclerView holder that looks up a setting's name and value TextViews once, when the row view
 * is created.
 */
package app.settings.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class SettingViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val nameText = view.findViewById(R.id.taSettingName) as TextView
    val valueText = view.findViewById(R.id.taSettingValue) as TextView
}
