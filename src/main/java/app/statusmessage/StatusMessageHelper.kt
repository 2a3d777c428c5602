/*
 * Shows a full-width banner at the top of the window for the NO_INTERNET error and dismisses it
 * later. showError builds a Dialog from a layout on the main dispatcher, sets its colors and the
 * caller's text, and keeps it in statusDialog. dismissDialog dismisses that same dialog. While the
 * stored dialog is showing, further showError calls return without building a second banner. Its
 * dismiss listener clears the reference, and other error types do nothing.
 */
package app.statusmessage

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.statusmessage.ConnectionErrorType

class StatusMessageHelper {
    companion object StatusMessageHelperCompanion {
        /**
         * One shared helper reached through the companion, so every caller works with the same
         * statusDialog.
         */
        var instance = StatusMessageHelper()
    }

    private var statusDialog: Dialog? = null
    private var dialog: Dialog? = null


    /**
     * message becomes the banner text. context builds the dialog and, when it is an Activity, is
     * checked for finishing.
     */
    fun showError(type: ConnectionErrorType, context: Context, message: String) {


        when (type) {
            ConnectionErrorType.NO_INTERNET -> {
                // Early check on the caller's thread, so a showing banner is neither rebuilt nor
                // replaced.
                if (statusDialog != null && statusDialog?.isShowing == true) {
                    return
                }
                CoroutineScope(Dispatchers.Main).launch {
                    // Checked again inside the coroutine because an earlier launch may have shown
                    // a banner between the first check and this block running.
                    if (statusDialog?.isShowing == true) {
                        return@launch
                    }

                    statusDialog = Dialog(context, R.style.StatusBarTheme)
                    // The identity check keeps a late dismiss of an older dialog from clearing the
                    // reference to a newer one.
                    statusDialog?.setOnDismissListener { if (statusDialog === it) statusDialog = null }
                    statusDialog?.setContentView(R.layout.status_message_alert_view_dialog_fragment)
                    statusDialog?.findViewById<ConstraintLayout>(R.id.statusMessageBackgroundLayout)
                        ?.setBackgroundColor(
                            ContextCompat.getColor(
                                BaseApplication.getInstance(),
                                R.color.server_down_color
                            )
                        )
                    statusDialog?.findViewById<TextView>(R.id.statusMessage)
                        ?.setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.getInstance(),
                                R.color.white
                            )
                        )

                    val statusText = statusDialog?.findViewById<TextView>(R.id.statusMessage)

                    statusText?.text = message

                    val window: Window? = statusDialog!!.window
                    // The width matches the parent. The transparent window background below leaves
                    // only the layout's own background color visible.
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, -2)
                    val wlp = window?.attributes
                    wlp?.gravity = 48
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // A finishing Activity is skipped rather than shown. Any exception from show
                    // is logged to Crashlytics and printed, not rethrown.
                    if (context is Activity) {
                        if (!context.isFinishing) {
                            try {
                                statusDialog!!.show()
                            } catch (e: Exception) {
                                FirebaseCrashlytics.getInstance().log(
                                    e.localizedMessage
                                        ?: "Error showing Loader"
                                )
                                print(e.localizedMessage)
                            }
                        }
                    } else {
                        // Contexts that are not an Activity skip the finishing check and get the
                        // same logging on failure.
                        try {
                            statusDialog!!.show()
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().log(
                                e.localizedMessage
                                    ?: "Error showing Loader"
                            )
                            print(e.localizedMessage)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Dismissal runs on the main dispatcher and only when a banner is showing. The reference is
     * cleared once the banner is dismissed.
     */
    fun dismissDialog() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (statusDialog != null && statusDialog?.isShowing == true) {
                    try {
                        // Dismissing runs the listener set in showError, which clears statusDialog
                        // only if it still points at this dialog.
                        statusDialog!!.dismiss()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().log(
                            e.localizedMessage
                                ?: "Error dismissing statusMessageDialog"
                        )
                        print(e.localizedMessage)
                    }
                }
            } catch (e: Exception) {

            }
        }
    }
}
