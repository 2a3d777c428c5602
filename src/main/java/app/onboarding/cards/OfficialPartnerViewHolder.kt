/*
 * Caches the title and description text views of an official partner cell so an adapter can set
 * them when binding.
 */
package app.onboarding.cards

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class OfficialPartnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.officialPartnerTitleText)
    val description: TextView = view.findViewById(R.id.officialPartnerDescriptionText)
}
