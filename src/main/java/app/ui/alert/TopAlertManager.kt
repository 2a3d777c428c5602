/*
 * Shows a short message banner pinned to the top of the screen as a dialog, tinted by message
 * type. `show` posts the work to the main looper. There, `showDialog` builds the dialog, sets its
 * text and color, shows it unless the activity is finishing, and schedules a dismiss three seconds
 * later. One shared instance holds the most recently built dialog.
 */
package app.ui.alert

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.ui.message.MessageType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

class TopAlertManager {

    companion object {
        /**
         * `instance` is a mutable field. `getInstance` and `init` both just return it, so every
         * caller shares one `dialog` field unless `instance` is reassigned.
         */
        @JvmField var instance = TopAlertManager()
        fun getInstance() = instance
        fun init() = instance
    }

    private var dialog: Dialog? = null

    /**
     * Each call replaces `dialog`; the scheduled dismiss acts on the dialog built by that call.
     */
    private fun showDialog(context: Context, message: String, t: MessageType) {
        dialog = Dialog(context, R.style.StatusBarTheme)
        dialog?.setContentView(R.layout.crypto_hopper_top_alert_dialog)
        val messageText = dialog?.findViewById<TextView>(R.id.pelmeLixTopAlertDialogText)
        messageText?.text = message
        dialog?.setCanceledOnTouchOutside(true)

        val window = dialog?.window
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        val wlp = dialog?.window?.attributes
        wlp?.gravity = Gravity.TOP
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // `INFO`, `ERROR` and `SUCCESS` each tint the card; any other type keeps the layout's
        // default card color.
        when (t) {
            MessageType.INFO -> {
                val cardView = dialog?.findViewById<CardView>(R.id.pelmeLixTopAlertDialogCardView)
                // Colors are resolved from the application instance, not from the passed context.
                cardView?.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.active_star_color))
            }
            MessageType.ERROR -> {
                val cardView = dialog?.findViewById<CardView>(R.id.pelmeLixTopAlertDialogCardView)
                cardView?.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
            }
            MessageType.SUCCESS -> {
                val cardView = dialog?.findViewById<CardView>(R.id.pelmeLixTopAlertDialogCardView)
                cardView?.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
            }
            else -> {}
        }

        // A finishing `Activity` gets no banner, but the delayed dismiss below is still posted.
        if (context is Activity) {
            if (!(context as Activity).isFinishing) {
                // A failure to show is logged to Crashlytics and printed rather than rethrown, so
                // the caller never sees the exception.
                try {
                    dialog!!.show()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().log(e.localizedMessage ?: "Error showing Loader")
                    print(e.localizedMessage)
                }
            }
        } else {
            try {
                dialog!!.show()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.localizedMessage ?: "Error showing Loader")
                print(e.localizedMessage)
            }
        }

        val shownDialog = dialog
        // The dismiss runs on the main thread 3000 ms later. For example, calls one second apart
        // close the first banner at 3 s and the second at 4 s.
        Handler(Looper.getMainLooper()).postDelayed({ shownDialog?.dismiss() }, 3000)
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * Safe to call from any thread: posting to the main looper keeps view creation on the UI
     * thread, so the banner appears on a later loop pass, not before `show` returns.
     */
    fun show(messageType: MessageType, context: Context, message: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            showDialog(context, message, messageType)
        }
    }
}
