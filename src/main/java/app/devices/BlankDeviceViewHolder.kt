/*
 * Wraps a view as a row holder with no fields or bind logic.
 */
package app.devices

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BlankDeviceViewHolder(
    view: View
) :
    RecyclerView.ViewHolder(view)
