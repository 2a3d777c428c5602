/*
 * Drives a RecyclerView of exchange-connection form rows. Each row is either a text field with a
 * paste button or a switch, and every edit is written back through putConfigValue on the hosting
 * CreateHopperConnectToExchangeActivity, keyed by the row's cellType. The field's type code serves
 * as the view type, which onCreateViewHolder uses to pick a layout. Binding attaches listeners and
 * recycling detaches them. The textWatchers map tracks the single watcher on each text holder. The
 * context must be that activity, or the cast fails on the first edit.
 */
package app.adapter

import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.menu.ConnectExchangeField
import app.menu.ConnectExchangeFieldType as MenuRowType
import com.mellavel.R
import com.mellavel.screens.create_hopper.connect_to_exchange.CreateHopperConnectToExchangeActivity
import exchange.connect.ConnectExchangeSwitchHolder
import exchange.connect.ConnectExchangeTextHolder

class ConnectExchangeAdapter (
    val context: Context,
    var items: List<ConnectExchangeField>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the watcher currently attached to each text holder so that it can be removed later.
     * Without this map, each rebind would add another watcher, and a reused row would keep writing
     * to the previous item's cellType.
     */
    private val textWatchers = mutableMapOf<ConnectExchangeTextHolder, TextWatcher>()

    class EmptyTextWatcher: TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun getItemViewType(position: Int): Int {
        // The type code doubles as the view type matched in onCreateViewHolder. A field whose type
        // is null throws NullPointerException here.
        return items[position].type!!.code
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder is ConnectExchangeTextHolder) {
            holder.textLayout.hint = item.title
            // Detaches the watcher from this holder's previous bind before a new one is added.
            textWatchers.remove(holder)?.let { holder.textEdit.removeTextChangedListener(it) }
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Fires on every keystroke and on setText, and it always sends the whole current
                // text rather than only the changed part.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    (context as CreateHopperConnectToExchangeActivity).putConfigValue(item.cellType, holder.textEdit.text.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            }
            holder.textEdit.addTextChangedListener(watcher)
            textWatchers[holder] = watcher
            holder.pasteButton.setOnClickListener {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // If the clipboard is empty or its first item has no text, the result is "", which
                // clears the field.
                var paste: CharSequence = clipboard?.primaryClip?.getItemAt(0)?.text ?: ""
                // setText triggers the watcher, so together with the explicit call below,
                // putConfigValue runs twice with the same value.
                holder.textEdit.setText(paste)
                (context as CreateHopperConnectToExchangeActivity).putConfigValue(item.cellType, holder.textEdit.text.toString())
            }
        } else if (holder is ConnectExchangeSwitchHolder) {
            holder.switchTextView.text = item.title
            // The checked state is sent as the string "1" or "0".
            holder.switch.setOnCheckedChangeListener {_, _ ->
                val value = if (holder.switch.isChecked) "1" else "0"
                (context as CreateHopperConnectToExchangeActivity).putConfigValue(item.cellType, value)
            }
        }
    }

    /**
     * Any view type that is neither TEXTFIELD nor SWITCH falls back to the text-field row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == MenuRowType.TEXTFIELD.code) {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.create_hopper_connect_exchange_textfield_row,
                parent,
                false
            )
            return ConnectExchangeTextHolder(view)
        } else if (viewType == MenuRowType.SWITCH.code) {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.create_hopper_connect_exchange_switch_row,
                parent,
                false
            )
            return ConnectExchangeSwitchHolder(view)
        }
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.create_hopper_connect_exchange_textfield_row,
            parent,
            false
        )
        return ConnectExchangeTextHolder(view)
    }

    /**
     * Listeners are cleared so that a holder waiting for reuse cannot write edits under the
     * cellType of the item it last showed.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if(holder is ConnectExchangeTextHolder) {
            textWatchers.remove(holder)?.let { holder.textEdit.removeTextChangedListener(it) }
            holder.pasteButton.setOnClickListener(null)
        } else if(holder is ConnectExchangeSwitchHolder) {
            holder.switch.setOnCheckedChangeListener(null)
        }
    }

}
