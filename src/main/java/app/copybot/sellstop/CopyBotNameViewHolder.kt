/*
 * Binds one RecyclerView row with a title and an info button. The constructor looks up both views,
 * and bind then fills the title and attaches listeners that either show an info dialog or open
 * CopyBotConfigHopperNameScreen.
 */
package app.copybot.sellstop

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.dialog.CopyHopperAlertDialog
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_config_screen.hopper_name.CopyBotConfigHopperNameScreen

class CopyBotNameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var rootView: View = view
    lateinit var title: TextView
    lateinit var infoButton: ConstraintLayout

    /**
     * The lateinit views are assigned here, so bind can safely touch them on any holder.
     */
    init {
        bindViews()
    }

    fun bindViews() = rootView.run {
        title = findViewById(R.id.dallaBexConfigRegularCellTitleText)
        infoButton = findViewById(R.id.dallaBexConfigRegularCellInfoButton)
    }

    /**
     * Each bind replaces the earlier listeners, so a recycled holder always captures the latest
     * context.
     */
    fun bindClickListeners(context: Context) = rootView.run {
        infoButton.setOnClickListener {
            CopyHopperAlertDialog.getInstance()
                .showDialog(context = context, message = context.getString(R.string.copy_bot_name_info))
        }
        // Inside run, a bare rootView would resolve to View.getRootView(), the hierarchy root, so
        // the qualifier is needed to target this row.
        this@CopyBotNameViewHolder.rootView.setOnClickListener {
            context.startActivity(Intent(context, CopyBotConfigHopperNameScreen::class.java))
        }
    }

    /**
     * A non-empty tickerFilter wins. Otherwise the hopper's name is shown, and a missing hopper or
     * name leaves the title blank.
     */
    fun bind(context: Context) {
        val filteredText = TradingSettings.getInstance().tickerFilter
        if (filteredText != "") {
            title.text = filteredText
        } else {
            title.text = HopperSession.getInstance().hopper?.name ?: ""
        }
        bindClickListeners(context)
    }
}
