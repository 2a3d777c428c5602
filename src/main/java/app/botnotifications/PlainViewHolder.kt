/*
 * A row holder with no views or behaviour of its own.
 */
package app.botnotifications

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlainViewHolder(view: View) : RecyclerView.ViewHolder(view)
