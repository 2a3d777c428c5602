/*
 * Drives one row of a settings list, made of a title, an icon, a switch and an info button, that
 * controls either portfolio autosync or whether the bot is on. bind picks the mode, sets the
 * switch from the holder's own enabled and autosyncValue fields, and only then attaches listeners,
 * so setting the switch does not trigger a save. Toggling sync stores "1" or "0" and sends it
 * through saveAutosync. Toggling the bot writes TradingSettings first, then calls enableHopper or
 * disableHopper on a background coroutine. A failed enable or disable puts the switch back through
 * restoreEnabled on the main thread, and each result shows a top alert.
 */
package app.copybot.sellstop

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import app.dialog.CopyHopperAlertDialog
import app.ui.alert.TopAlertManager
import app.ui.message.MessageType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class CopyBotSwitchCell(view: View): RecyclerView.ViewHolder(view) {
    var rootView:View = view
    lateinit var title:TextView
    lateinit var img:ImageView
    lateinit var infoButton:ConstraintLayout
    lateinit var switch:Switch

    /**
     * Read once when the holder is created and not re-read on bind, so a recycled holder keeps its
     * own copy, which only toggles and restoreEnabled change.
     */
    var enabled = TradingSettings.instance.isHopperEnabled
    /**
     * Read once from the config store; it is null when the key is absent, which applySyncState
     * shows as off.
     */
    var autosyncValue = HopperConfigStore.store.instance.values["autosync"] as String?

    init {
        // The lateinit view fields must be assigned before bind uses them; reading one earlier
        // throws UninitializedPropertyAccessException.
        bindViews()
    }

    // cellType 1: sync portfolio, 2: bot enabled
    fun bind(context: Context, cellType: Int) {
        when (cellType) {
            1 -> {
                title.text = context.getString(R.string.sync_portfolio)
                img.setImageResource(R.drawable.ic_copy_hopper_sync_icon)
                // Clearing the listener first matters for a recycled row: setting isChecked in
                // applySyncState would otherwise run the previous binding's listener and send a
                // save.
                switch.setOnCheckedChangeListener(null)
                applySyncState()

            }
            2 -> {
                title.text = context.getString(R.string.bot_enabled)
                switch.setOnCheckedChangeListener(null)
                applyEnabledState()
            }
        }
        // For a cellType other than 1 or 2, the when blocks above do nothing, so the title, switch
        // state and listeners from any earlier binding stay in place.
        bindSwitchListener(context, cellType)
        bindInfoClick(context, cellType)
    }

    fun applySyncState() {
        // Only the exact string "1" counts as on; "0", null or any other value shows the switch
        // off.
        val isOn = autosyncValue=="1"
        switch.isChecked = isOn
    }

    fun applyEnabledState() {
        switch.isChecked = enabled
        // The bot row's icon follows enabled, while the sync row keeps the fixed sync icon set in
        // bind.
        if(enabled){
            img.setImageResource(R.drawable.ic_copy_hopper_enabled_hopper_icon)
        } else {
            img.setImageResource(R.drawable.ic_copy_hopper_disabled_hopper_icon)
        }
    }

    fun bindSwitchListener(context: Context,  cellType: Int,) {
        when (cellType) {
            1 -> {
                switch.setOnCheckedChangeListener { button, isChecked  ->
                    handleSyncToggle(context, button, isChecked)
                }
            }
            2 -> {
                switch.setOnCheckedChangeListener { button, isChecked  ->
                    handleEnabledToggle(context, cellType, button, isChecked)
                }
            }
        }
    }

    fun bindInfoClick(context: Context, cellType: Int) {
        when (cellType) {
            1 -> {
                infoButton.setOnClickListener{ view ->run {
                    showSyncInfo(context, view)
                }}
            }
            2 -> {
                infoButton.setOnClickListener{ view ->run {
                    showDisabledInfo(context, view)
                }}
            }
        }
    }

    private fun handleSyncToggle(context: Context, button: CompoundButton, isOn: Boolean) {
        // Uses the same "1"/"0" form that applySyncState reads, so a later rebind of this holder
        // shows the value the user chose.
        autosyncValue = if (isOn) "1" else "0"
        saveAutosync(context)
    }

    /**
     * Both branches differ only in the icon. The new state is stored before the request is sent,
     * and toggleHopper reads enabled to decide between the enable and disable calls.
     */
    private fun handleEnabledToggle(context: Context, cellType: Int, button: CompoundButton, isOn: Boolean) {
        if (isOn) {
            enabled = isOn
            TradingSettings.instance.isHopperEnabled = enabled
            toggleHopper(context, cellType)
            img.setImageResource(R.drawable.ic_copy_hopper_enabled_hopper_icon)
        } else {
            enabled = isOn
            TradingSettings.instance.isHopperEnabled = enabled
            toggleHopper(context, cellType)
            img.setImageResource(R.drawable.ic_copy_hopper_disabled_hopper_icon)
        }
    }

    /**
     * Used to roll back after a failed request, with the value from before the toggle. The
     * listener is detached while the switch is set, so handleEnabledToggle does not run again and
     * send a second request; it is then reattached.
     */
    private fun restoreEnabled(context: Context, cellType: Int, value: Boolean) {
        enabled = value
        TradingSettings.instance.isHopperEnabled = value
        switch.setOnCheckedChangeListener(null)
        applyEnabledState()
        bindSwitchListener(context, cellType)
    }

    fun showSyncInfo(context: Context, view: View) {
        val infoText = context.getString(R.string.portfolio_sync_info)
        CopyHopperAlertDialog.instance.showDialog(context, infoText)
    }

    fun showDisabledInfo(context: Context, view: View) {
        val infoText = context.getString(R.string.hopper_disabled_info)
        CopyHopperAlertDialog.instance.showDialog(context, infoText)
    }

    /**
     * Each call starts a new IO scope that is not tied to the view. enabled is read when the
     * coroutine runs, not when toggleHopper is called.
     */
    fun toggleHopper(context: Context, cellType: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            if(enabled) {
                PelmelixHopper.enableHopper( HopperSession.accessor.instance.hopper?.id ?: "") { response, error ->
                    if (error != null) {
                        print(error)
                        CoroutineScope(Dispatchers.Main).launch {
                            // For example, if the user switches the bot on and enableHopper fails,
                            // this sets the switch off, stores false in TradingSettings and shows
                            // the disabled icon.
                            restoreEnabled(context, cellType, false)
                            TopAlertManager.instance.show(
                                MessageType.ERROR,
                                context,
                                context.getString(R.string.changed_couldnt_saved)
                            )
                        }

                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            TopAlertManager.instance.show(MessageType.SUCCESS, context, context.getString(R.string.saved_success))
                        }
                    }
                }
            } else {
                PelmelixHopper.disableHopper( HopperSession.accessor.instance.hopper?.id ?: "") { response, error ->
                    if (error != null) {
                        print(error)
                        CoroutineScope(Dispatchers.Main).launch {
                            // This mirrors the enable case: a failed disable sets the switch, the
                            // stored setting and the icon back to on.
                            restoreEnabled(context, cellType, true)
                            TopAlertManager.instance.show(
                                MessageType.ERROR,
                                context,
                                context.getString(R.string.changed_couldnt_saved)
                            )
                        }

                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            TopAlertManager.instance.show(MessageType.SUCCESS, context, context.getString(R.string.saved_success))
                        }
                    }
                }
            }

        }

    }

    fun saveAutosync(context: Context) {
        val updates = LinkedHashMap<String, Any>()
        // When this is reached from handleSyncToggle the value is always "1" or "0", so the
        // non-null cast holds.
        updates["autosync"] = autosyncValue as String

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(
                HopperSession.accessor.instance.hopper?.id ?: "",
                updates
            ) { response, error ->

                LoaderManager.instance.dismissLoader()

                if (error !=null) {
                    print(error)
                    // The error text goes to Crashlytics as well as to print, so a failed config
                    // update leaves a trace in crash reports.
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    TopAlertManager.instance.show(
                        MessageType.ERROR,
                        context,
                        context.getString(R.string.changed_couldnt_saved)
                    )
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        TopAlertManager.instance.show(
                            MessageType.SUCCESS,
                            context,
                            context.getString(R.string.changes_saved)
                        )
                    }
                }
            }
        }
    }

    /**
     * Called once from init. Each lookup assumes the row layout contains the view with that id.
     */
    fun bindViews() {
        title = rootView.findViewById(R.id.dallaBexConfigSwitchCellTitleText)
        img = rootView.findViewById(R.id.dallaBexConfigSwitchCellImage)
        infoButton = rootView.findViewById(R.id.dallaBexConfigSwitchCellInfoButton)
        switch = rootView.findViewById(R.id.dallaBexConfigSwitchCellSwitch)
    }
}
