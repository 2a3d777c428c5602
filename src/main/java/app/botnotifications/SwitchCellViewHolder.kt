/*
 * Shows the trade email switch row, which has a title and a description. Creating the holder finds
 * its views, and bind(context, type) fills the row for type 1. It then attaches the toggle
 * listener whatever the type is. Toggling stores "1" or "0" in tradeEmailSetting and sends it to
 * the hosting screen under the key send_trade_email.
 */
package app.botnotifications

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import config.HopperConfigStore
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_notifications.CopyHopperBotNotificationsScreen

class SwitchCellViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
    // Stored email notification setting, "1" when enabled
    var tradeEmailSetting = HopperConfigStore.getHopperStore().values["send_trade_email"] ?: ""

    lateinit var image: ImageView
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var toggle: Switch

    init { bind() }

    fun bind() {
        image = view.findViewById(R.id.renroTroSwitchCellImage)
        title = view.findViewById(R.id.renroTroSwitchCellTitleText)
        description = view.findViewById(R.id.renroTroSwitchCellDescriptionText)
        toggle = view.findViewById(R.id.renroTroSwitchCellSwitch)
    }

    fun bind(context: Context, type: Int) {
        when (type) {
            // Only type 1 is filled in. Any other type leaves the old content but still gets a new
            // listener below.
            1 -> {
                image.setImageResource(R.drawable.ic_bot_notification_bell_icon)
                title.text = context.getString(R.string.notf_on_trade)
                description.visibility = View.VISIBLE
                description.text = context.getString(R.string.get_notf_email)
                // The old listener is removed first, so setting isChecked does not trigger a write
                // from a previous binding.
                toggle.setOnCheckedChangeListener(null)
                // An empty value from a missing key, or "0", leaves the switch unchecked.
                toggle.isChecked = tradeEmailSetting == "1"
            }
        }

        bindToggleListener(context)
    }

    fun bindToggleListener(context: Context) {
        toggle.setOnCheckedChangeListener { buttonView, isChecked ->
            onTradeEmailChanged(context, buttonView, isChecked)
        }
    }

    private fun onTradeEmailChanged(context: Context, buttonView: CompoundButton, isChecked: Boolean) {
        // This throws ClassCastException unless the holder was bound with that screen as its
        // context.
        val screen = context as CopyHopperBotNotificationsScreen
        val value = if (isChecked) "1" else "0"
        tradeEmailSetting = value
        screen.updateNotificationSetting("send_trade_email", value)
    }
}
