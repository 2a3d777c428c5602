/*
 * Shows one of two email notification switch rows that have no description text: type 2 is trade
 * errors and type 3 is cancelled orders. Creating the holder looks up its four child views, and
 * bind(context, type) then sets the icon, title and divider, sets the switch from the cached
 * setting and attaches a listener for that row. A toggle writes "1" or "0" back into the cached
 * field and passes the same key and value to the hosting screen's updateNotificationSetting, so
 * the context must be that screen.
 */
package app.botnotifications

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import config.HopperConfigStore
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_notifications.CopyHopperBotNotificationsScreen

/**
 * One holder serves both row types, so the cached setting that is read and written depends on the
 * type passed to the last bind.
 */
class NoDescriptionSwitchViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
    // Stored email notification settings, "1" when enabled
    var tradeErrorEmailSetting = HopperConfigStore.getHopperStore().values["send_trade_error_email"] ?: ""
    /**
     * Both values are read when the holder is created and kept in step when the toggle changes.
     * A missing key gives an empty string, which shows as unchecked.
     */
    var cancelledEmailSetting = HopperConfigStore.getHopperStore().values["send_cancelled_email"] ?: ""

    lateinit var image: ImageView
    lateinit var title: TextView
    lateinit var toggle: Switch

    lateinit var bottomLine: CardView

    init { bind() }

    /**
     * Runs once from init, so the lateinit views are set before any bind(context, type) call.
     */
    fun bind() {
        image = view.findViewById(R.id.renroTroNoDescriptionCellImage)
        title = view.findViewById(R.id.renroTroNoDescriptionCellTitleText)
        toggle = view.findViewById(R.id.renroTroNoDescriptionCellSwitch)
        bottomLine = view.findViewById(R.id.renroTroNoDescriptionCellBottomLineView)
    }

    /**
     * Any type other than 2 or 3 changes nothing, so the row keeps the icon, text, switch state
     * and listener from its earlier binding.
     */
    fun bind(context: Context, type: Int) {
        when (type) {
            2 -> {
                image.setImageResource(R.drawable.ic_bot_notification_trade_error_icon)
                title.text = context.getString(R.string.notf_on_trade_err)
                // The trade error row shows a divider under it. The cancelled row hides its
                // divider as INVISIBLE, so the row keeps its height.
                bottomLine.visibility = View.VISIBLE
                // The old listener is removed before setting isChecked. Otherwise a recycled row's
                // listener would fire on that change and store a value the user never chose.
                toggle.setOnCheckedChangeListener(null)
                toggle.isChecked = tradeErrorEmailSetting == "1"

                bindTradeErrorEmailToggle(context)
            }
            3 -> {
                image.setImageResource(R.drawable.ic_bot_notification_cancelled_order_icon)
                title.text = context.getString(R.string.notf_on_cancel)
                bottomLine.visibility = View.INVISIBLE
                toggle.setOnCheckedChangeListener(null)
                toggle.isChecked = cancelledEmailSetting == "1"

                bindCancelledEmailToggle(context)
            }
        }
    }

    fun bindTradeErrorEmailToggle(context: Context) {
        toggle.setOnCheckedChangeListener { buttonView, isChecked ->
            onTradeErrorEmailChanged(context, buttonView, isChecked)
        }
    }

    fun bindCancelledEmailToggle(context: Context) {
        toggle.setOnCheckedChangeListener { buttonView, isChecked ->
            onCancelledEmailChanged(context, buttonView, isChecked)
        }
    }

    private fun onTradeErrorEmailChanged(context: Context, buttonView: CompoundButton, isChecked: Boolean) {
        // The cast throws ClassCastException if the holder is bound with any context other than
        // this screen.
        val screen = context as CopyHopperBotNotificationsScreen
        val value = if (isChecked) "1" else "0"
        // Updating the cached value means the same holder shows the new state when it is bound
        // again, without reading the store a second time.
        tradeErrorEmailSetting = value
        screen.updateNotificationSetting("send_trade_error_email", value)
    }

    private fun onCancelledEmailChanged(context: Context, buttonView: CompoundButton, isChecked: Boolean) {
        val screen = context as CopyHopperBotNotificationsScreen
        val value = if (isChecked) "1" else "0"
        cancelledEmailSetting = value
        screen.updateNotificationSetting("send_cancelled_email", value)
    }
}
