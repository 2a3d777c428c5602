/*
 * Wraps a list-row view for RecyclerView, adding no fields or binding of its own.
 */
package app.adapter2

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
