/*
 * Looks up a row's single Material button once, so an adapter can bind it without searching the
 * view again.
 */
package holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.google.android.material.button.MaterialButton

class RegularButtonViewHolder(view: View): RecyclerView.ViewHolder(view)  {
     val regularButton: MaterialButton = view.findViewById(R.id.regularButton)
}
