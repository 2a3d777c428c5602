/*
 * Looks up a row's three text views once, so an adapter can fill the IP, description and copy text
 * without searching the view again.
 */
package holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class BinanceUpdateViewHolder (view: View): RecyclerView.ViewHolder(view) {
    val ipText: TextView = view.findViewById(R.id.binanceUpdateViewCellCellCellCellIpText)
    val descriptionText: TextView = view.findViewById(R.id.binanceUpdateViewCellCellCellCellDescriptionText)
    val copyText: TextView = view.findViewById(R.id.binanceUpdateViewCellCellCellCellCopyText)

}
