/*
 * Looks up one element row's text and image views once, so an adapter can set the text and attach
 * a handler to the image.
 */
package holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class HowToConnectElementViewHolder(view: View): RecyclerView.ViewHolder(view)  {
     val text: TextView = view.findViewById(R.id.howToConnectElementCellText)
     val goToExchangeButton: ImageView = view.findViewById(R.id.howToConnectElementCellGoToExchangeButton)
}
