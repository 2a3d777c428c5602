/*
 * Looks up a row's single Material button once. The field is a var, so it can be reassigned after
 * construction.
 */
package holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.google.android.material.button.MaterialButton

class StrokeButtonViewHolder(view: View): RecyclerView.ViewHolder(view)  {
     var strokeButton: MaterialButton = view.findViewById(R.id.strokeButton)
}
