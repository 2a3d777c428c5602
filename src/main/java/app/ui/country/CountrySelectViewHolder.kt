/*
 * Holds a country row's flag image and name text, looked up once when the holder is built so
 * binding avoids repeated lookups.
 */
package app.ui.country

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class CountrySelectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val flagImage: ImageView = itemView.findViewById(R.id.selectCountryImage)
    val nameText: TextView = itemView.findViewById(R.id.selectCountryName)
}
