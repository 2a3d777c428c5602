/*
 * Lists unsynchronized positions, each with its pair, amount and an editable rate, and asks for
 * confirmation when a row's switch is flipped. On confirmation with a numeric rate, it hands the
 * position's currency, amount and rate to the hosting SynchronizeExchangeScreen.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.synchronize.main_screen.SynchronizeExchangeScreen
import com.google.android.material.textfield.TextInputLayout
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperUnsynedPosition

/**
 * ctx must be a SynchronizeExchangeScreen, because the confirm callback casts it to that type and
 * the cast throws otherwise.
 */
class SyncPositionAdapter(val ctx: Context, val items: List<HopperUnsynedPosition>)  : RecyclerView.Adapter<SyncPositionAdapter.SyncPositionViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncPositionAdapter.SyncPositionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.synchronize_exchange_cell, parent, false)
        return SyncPositionViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SyncPositionAdapter.SyncPositionViewHolder, position: Int) {
        val syncPosition = items[position]

        holder.amountLabel.text = "Amount"
        holder.syncLabel.text = "Sync"
        holder.pairText.text = syncPosition.pair
        holder.amountValue.text = syncPosition.amount.toString()
        holder.rateInput.setText(syncPosition.rate)



        // The listener runs on every change of the switch, on or off, and each bind replaces the
        // previous listener. The rate text is read when the switch flips, not when the dialog
        // closes, so edits made while the dialog is open are not used.
        holder.syncSwitch.setOnCheckedChangeListener { compoundButton, b ->
            val rateText = holder.rateInput.text.toString()

            AlertDialogManager.getInstance().show(
                DialogType.WARNING,
                ctx,
                ctx.getString(R.string.do_you_sync),
                ctx.getString(R.string.sync),
                ctx.getString(R.string.cancel), { result ->
                    val rate = rateText.toDoubleOrNull()
                    // Sync proceeds only for the action button and a numeric rate: "1.5" gives
                    // 1.5, while "" or "abc" give null and nothing happens. A missing currency is
                    // sent as "" and a missing amount as 0.0.
                    if (result == DialogResult.ACTION_TAPPED && rate != null) {

                        (ctx as SynchronizeExchangeScreen).syncPosition(syncPosition.currency ?: "", syncPosition.amount ?: 0.0, rate)
                    }
                })

        }

    }

    class SyncPositionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val amountLabel: TextView = itemView.findViewById(R.id.synchronizeExchangeAmountText)



        val syncSwitch: Switch = itemView.findViewById(R.id.synchronizeExchangeSwitch)

        val syncLabel: TextView = itemView.findViewById(R.id.synchronizeExchangeSyncTextView)

        val pairText: TextView = itemView.findViewById(R.id.synchronizeExchangePairText)

        val amountValue: TextView = itemView.findViewById(R.id.synchronizeExchangeAmountValue)

        val rateLayout: TextInputLayout = itemView.findViewById(R.id.synchronizeExchangeAmountRateTextInputLayout)

        val rateInput: EditText = itemView.findViewById(R.id.synchronizeExchangeAmountRateTextInputEditText)

    }
}
