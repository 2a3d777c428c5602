/*
 * Empty RecyclerView view holder that only keeps the item view passed in.
 */
package app.onboarding.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CellViewHolderE(view: View) : RecyclerView.ViewHolder(view) {}
