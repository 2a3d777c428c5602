package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.mellavel.BaseApplication
import com.mellavel.R

/**
 * Shows a full-screen message dialog. Each call replaces the stored dialog, so the field refers
 * only to the latest one.
 */
class CopyHopperAlertDialog {
    private var dialog: Dialog? = null

    fun showDialog(context: Context, message: String) {
        dialog = Dialog(context)
        dialog!!.setContentView(R.layout.copy_hopper_alert_dialog)

        val window = dialog!!.window
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        val messageView = dialog!!.findViewById<TextView>(R.id.welvoRiaAlertDialogText)
        messageView.text = message
        // A finishing Activity cannot host a new window, so the dialog is not shown then. Any
        // other context shows it directly.
        if (context is Activity) {
            if (!context.isFinishing) {
                dialog!!.show()
            }
        } else {
            dialog!!.show()
        }
        // The close listener is attached even when show was skipped. Tapping it dismisses only
        // this dialog.
        val current = dialog!!
        val closeButton = current.findViewById<ConstraintLayout>(R.id.welvoRiaAlertDialogCloseButton)
        closeButton.setOnClickListener() {
            current.dismiss()
        }
    }

    /**
     * Negative variant: uses the negative colour and centred text, and hides its close button, so
     * that button cannot dismiss it.
     */
    fun showNegativeDialog(context: Context, message: String) {
        dialog = Dialog(context)
        dialog!!.setContentView(R.layout.copy_hopper_alert_dialog)

        val window = dialog!!.window
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        val messageView = dialog!!.findViewById<TextView>(R.id.welvoRiaAlertDialogText)
        messageView.text = message

        val cardView = dialog!!.findViewById<CardView>(R.id.welvoRiaAlertDialogCardView)
        cardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))

        val textAlignment = dialog!!.findViewById<TextView>(R.id.welvoRiaAlertDialogText)
        textAlignment.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)

        val closeButton = dialog!!.findViewById<ConstraintLayout>(R.id.welvoRiaAlertDialogCloseButton)
        // INVISIBLE rather than GONE keeps the button's space, so the card layout matches the
        // regular variant.
        closeButton.setVisibility(View.INVISIBLE)

        if (context is Activity) {
            if (!context.isFinishing) {
                dialog!!.show()
            }
        } else {
            dialog!!.show()
        }
    }
    
    companion object {
        @JvmField var instance = CopyHopperAlertDialog()
        fun getInstance() = instance
    }
}
