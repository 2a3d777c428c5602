/*
 * Holds the label and toggle switch of one list row, looked up once when the holder is created,
 * together with the row's context.
 */
package exchange.connect

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class ConnectExchangeSwitchHolder(view: View) : RecyclerView.ViewHolder(view) {
    val switchTextView = view.findViewById<TextView>(R.id.connectExchangeSwitchTextView)
    val switch = view.findViewById<Switch>(R.id.connectExchangeSwitch)
    val context = view.context
}
