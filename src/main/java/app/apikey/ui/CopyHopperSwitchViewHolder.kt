package app.apikey.ui

import android.content.Context
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen

class CopyHopperSwitchViewHolder(view: View): RecyclerView.ViewHolder(view) {

    var view = view
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var switch: Switch

    /**
     * Read once when the holder is built, so bind() applies this snapshot rather than the mode
     * stored at bind time.
     */
    var checked: Boolean = TradingSettings.instance.isDemoMode

    init {
        bindViews()
    }

    fun bindViews() {
        title = view.findViewById(R.id.welvoRiaExchangeSwitchCellTitleText)
        description = view.findViewById(R.id.welvoRiaExchangeSwitchCellDescriptionText)
        switch = view.findViewById(R.id.welvoRiaExchangeSwitchCellSwitch)
    }

    fun bind(context: Context) {
        // The state is set before the listener is attached, so on the first bind it neither calls
        // setDemoMode nor rebuilds the rows.
        applyChecked(context)
        attachListener(context)
    }

    fun applyChecked(context: Context) {
        switch.isChecked = checked
    }

    /**
     * The context must be a CopyHopperExchangeScreen, or the cast throws when the switch is
     * toggled.
     */
    fun attachListener(context: Context) {
        // Store the new mode and let the screen rebuild its rows
        switch.setOnCheckedChangeListener { _, isChecked ->
            TradingSettings.instance.isDemoMode = isChecked
            (context as CopyHopperExchangeScreen).bindAdapter()
        }
    }
}
