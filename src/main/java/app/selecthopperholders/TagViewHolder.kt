/*
 * Holds one tag label for a list row, looked up once when the holder is built.
 */
package app.selecthopperholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val tagText : TextView = view.findViewById(R.id.cyvaToTagText)

}
