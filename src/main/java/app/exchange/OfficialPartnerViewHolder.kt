/*
 * Looks up the title and description text views of an official-partner list cell once, at
 * construction.
 */
package app.exchange

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class OfficialPartnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleText: TextView = view.findViewById(R.id.officialPartnerTitleText)
    val descriptionText: TextView = view.findViewById(R.id.officialPartnerDescriptionText)
}
