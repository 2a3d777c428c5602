/*
 * Empty RecyclerView view holder that only keeps the item view passed in.
 */
package app.onboarding.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CellViewHolderJ(view: View) : RecyclerView.ViewHolder(view) {}
