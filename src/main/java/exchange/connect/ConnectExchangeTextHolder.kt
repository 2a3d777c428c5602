/*
 * Holds the views of one text-entry list row: a material input layout, its edit field and a paste
 * icon, looked up once per holder along with the row's context.
 */
package exchange.connect

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ConnectExchangeTextHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textLayout = view.findViewById<TextInputLayout>(R.id.connectExchangeTextLayout)
    val textEdit = view.findViewById<TextInputEditText>(R.id.connectExchangeTextEdit)
    /**
     * This is an ImageView, so any paste action must be attached by whoever binds the row.
     */
    val pasteButton = view.findViewById<ImageView>(R.id.keyPasteButton)
    val context = view.context
}
