/*
 * Shows full-screen modal alerts built from several layouts and reports the tapped button to the
 * caller as a DialogResult. There are two entry points, show and showFragment. Each picks a layout
 * and button set by DialogType inside a coroutine on the main dispatcher, stores the new Dialog in
 * `dialog`, and shows it unless the context is a finishing Activity. Each button listener calls a
 * static handler in ShowAlertAction or ShowFragmentAlertAction and passes it a fresh manager that
 * holds only that dialog. The handler runs the callback when it takes one, then dismisses. The
 * companion holds one replaceable shared manager, reachable through several accessors.
 */
package alert

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds and shows one of several alert layouts, chosen by DialogType. The most recently created
 * dialog is kept in `dialog`; every button handler in the nested action classes dismisses the
 * dialog it was attached to.
 */
class AlertDialogManager {

    /**
     * Each show or showFragment call with a non-null context replaces this reference before
     * anything is displayed. Each button handler gets a manager holding its own dialog, so it
     * dismisses that dialog.
     */
    var dialog: Dialog? = null

    /**
     * Control returns to the caller before the dialog exists, so `dialog` still holds the previous
     * alert right after show returns. A null context makes every branch do nothing, and the
     * callback is then never run. buttonText and cancelText both default to "Close". cancelText is
     * read only by the WARNING branch, the single branch here with two buttons.
     */
    fun show(type: DialogType, context: Context?, title: String?, buttonText: String? = "Close", cancelText: String? = "Close", callback: (DialogResult) -> Unit) {
        // Launch on Dispatchers.Main posts the block instead of running it inline. Two show calls
        // in a row therefore run in call order, and the second overwrites `dialog` while both
        // alerts stay open.
        CoroutineScope(Dispatchers.Main).launch {
            when (type) {
                DialogType.ERROR -> {
                    if (context != null) {
                        // The field is replaced before the layout is set. From here on `dialog`
                        // refers to this alert, even if it is never shown because the Activity is
                        // finishing.
                        dialog = Dialog(context)
                        dialog!!.setContentView(R.layout.pelmelix_main_alert_image_dialog)
                        // The transparent window background and the MATCH_PARENT size set below
                        // leave the layout's own views as the only visible surface across the
                        // whole window.
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val alertImage = dialog!!.findViewById<ImageView>(R.id.pelmelixMainAlertImage)
                        val alertTitleText = dialog!!.findViewById<TextView>(R.id.pelmelixMainAlertTitleText)
                        val alertButton = dialog!!.findViewById<MaterialCardView>(R.id.pelmelixMainAlertButton)
                        val alertButtonText = dialog!!.findViewById<TextView>(R.id.pelmelixMainAlertButtonText)
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                        alertImage.setImageResource(R.drawable.pelmelix_alert_error)
                        alertTitleText.text = title
                        alertButtonText.text = buttonText
                        alertButtonText.setTextColor(ContextCompat.getColor(context, R.color.white))
                        // The card fill colour is resolved against BaseApplication.instance, while
                        // the text and stroke colours are resolved against the passed context.
                        alertButton.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.logout_text_color))
                        alertButton.strokeColor = ContextCompat.getColor(context, com.amplitude.R.color.amp_transparent)
                        // Snapshot taken now. The click lambda builds its manager from
                        // shownDialog, not from the `dialog` field, so a later show call that
                        // replaces the field cannot make this button dismiss a different alert.
                        val shownDialog = dialog
                        // ERROR creates the one-off manager at click time, while the other
                        // branches create it up front. Either way it carries only this dialog for
                        // the handler to dismiss.
                        alertButton.setOnClickListener{ v -> ShowAlertAction.onErrorClick(callback, AlertDialogManager().also { it.dialog = shownDialog }, v) }
                        // Touching outside, or pressing back, cancels the dialog without reaching
                        // any handler, so the callback is not called for that exit.
                        dialog!!.setCanceledOnTouchOutside(true)
                        // On a finishing Activity nothing is shown. The Dialog is still built and
                        // kept in `dialog`, and its callback can never fire. A context that is not
                        // an Activity is shown with no check.
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }
                    }
                }

                // Uses the plain alert layout, which has no image, and leaves the button's colours
                // as the layout defines them.
                DialogType.SUCCESS -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        // Built right after the assignment, with no suspension point in this
                        // block. No other queued show block can run in between, so it captures
                        // this alert's Dialog for onSuccessClick.
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.pelmelix_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val alertTitleText = dialog!!.findViewById<TextView>(R.id.pelmelixSuccessAlertTitleText)
                        val alertButton = dialog!!.findViewById<MaterialCardView>(R.id.pelmelixSuccessAlertButton)
                        val alertButtonText = dialog!!.findViewById<TextView>(R.id.pelmelixSuccessAlertButtonText)
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                        alertTitleText.text = title
                        alertButtonText.text = buttonText
                        alertButton.setOnClickListener{ v -> ShowAlertAction.onSuccessClick(callback, shown, v) }
                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }
                    }
                }

                // Same image layout as ERROR. It differs only in the icon and in leaving the
                // button's text colour, fill and stroke as the layout defines them.
                DialogType.INFO -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.pelmelix_main_alert_image_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val alertImage = dialog!!.findViewById<ImageView>(R.id.pelmelixMainAlertImage)
                        val alertTitleText = dialog!!.findViewById<TextView>(R.id.pelmelixMainAlertTitleText)
                        val alertButton = dialog!!.findViewById<MaterialCardView>(R.id.pelmelixMainAlertButton)
                        val alertButtonText = dialog!!.findViewById<TextView>(R.id.pelmelixMainAlertButtonText)
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                        alertImage.setImageResource(R.drawable.pelmelix_alert_info_icon)
                        alertTitleText.text = title
                        alertButtonText.text = buttonText
                        alertButton.setOnClickListener{ v -> ShowAlertAction.onInfoClick(callback, shown, v) }
                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }
                    }
                }

                // CHOICE shares the single-button image layout and shows the warning icon. Its
                // button goes to onWarningClick, so a tap reports ACTION_TAPPED like the other
                // one-button alerts. cancelText is ignored here.
                DialogType.CHOICE -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.pelmelix_main_alert_image_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val alertImage = dialog!!.findViewById<ImageView>(R.id.pelmelixMainAlertImage)
                        val alertTitleText = dialog!!.findViewById<TextView>(R.id.pelmelixMainAlertTitleText)
                        val alertButton = dialog!!.findViewById<MaterialCardView>(R.id.pelmelixMainAlertButton)
                        val alertButtonText = dialog!!.findViewById<TextView>(R.id.pelmelixMainAlertButtonText)
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                        alertImage.setImageResource(R.drawable.pelmelix_alert_warning_icon)
                        alertTitleText.text = title
                        alertButtonText.text = buttonText
                        alertButton.setOnClickListener{ v -> ShowAlertAction.onWarningClick(callback, shown, v) }
                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }
                    }
                }

                // Uses the question layout with two cards. buttonText labels the positive card and
                // cancelText the negative one.
                DialogType.WARNING -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.pelmelix_main_alert_question_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val alertTitleText = dialog!!.findViewById<TextView>(R.id.pelmelixQuestionAlertTitleText)
                        val alertNegativeButton = dialog!!.findViewById<MaterialCardView>(R.id.pelmelixQuestionAlertNegativeButton)
                        val alertPositiveButton = dialog!!.findViewById<MaterialCardView>(R.id.pelmelixQuestionAlertPositiveButton)
                        val alertNegativeButtonText = dialog!!.findViewById<TextView>(R.id.pelmelixQuestionAlertNegativeButtonText)
                        val alertPositiveButtonText = dialog!!.findViewById<TextView>(R.id.pelmelixQuestionAlertPositiveButtonText)
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                        alertTitleText.text = title
                        alertPositiveButtonText.text = buttonText
                        alertNegativeButtonText.text = cancelText
                        alertPositiveButton.setOnClickListener{ v -> ShowAlertAction.onQuestionPositiveClick(callback, shown, v) }
                        // The negative handler takes no callback. Declining closes the alert
                        // silently, and the caller cannot tell it apart from a back press or an
                        // outside touch.
                        alertNegativeButton.setOnClickListener{ v -> ShowAlertAction.onQuestionNegativeClick(shown, v) }
                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }
                    }
                }
                else -> {
                    // Any type not matched above, for example ONLY_MESSAGE, gets the plain alert
                    // layout with no title, button text or listener set here. It shows only what
                    // the layout itself defines, and title, buttonText, cancelText and callback go
                    // unused.
                    if (context != null) {
                        dialog = Dialog(context)
                        dialog!!.setContentView(R.layout.pelmelix_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Alias of show with every argument required; it passes them through unchanged.
     */
    fun showAlert(type: DialogType, context: Context?, title: String?, buttonText: String?, cancelText: String?, callback: (DialogResult) -> Unit) = show(type, context, title, buttonText, cancelText, callback)

    /**
     * Second alias of show, identical in behaviour to showAlert.
     */
    fun showDialog(type: DialogType, context: Context?, title: String?, buttonText: String?, cancelText: String?, callback: (DialogResult) -> Unit) = show(type, context, title, buttonText, cancelText, callback)

    /**
     * Shows an ERROR alert whose button reads "Close" from show's default. The empty callback
     * ignores the result, so the only effect is the alert itself.
     */
    fun showNegativeDialog(context: Context?, title: String?) = show(DialogType.ERROR, context, title) {}

    /**
     * Every matched type inflates the same fragment_main_alert_dialog layout. Each then toggles
     * the Next button, the two-option row, and the success and cancel buttons, while the close
     * image stays wired in every branch. Listeners are attached after show(), in the same
     * main-thread block with no suspension, so they are in place before any tap can be processed.
     * Types with no branch fall to the empty else: no dialog is created and `dialog` is left
     * unchanged.
     */
    fun showFragment(type: DialogType, context: Context?, title: String?, buttonText: String?, cancelText: String?, callback: (DialogResult) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            when (type) {
                DialogType.SUCCESS -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.fragment_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

                        // Each control is looked up twice, once as View for visibility and once as
                        // its concrete type for isEnabled. Both lookups return the same view
                        // object. SUCCESS ends up with Next as its only visible button.
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).isEnabled = true
                        dialog!!.findViewById<View>(R.id.alertNextButton).visibility = View.VISIBLE
                        dialog!!.findViewById<View>(R.id.alertViewTwoOptionView).visibility = View.GONE
                        dialog!!.findViewById<LinearLayout>(R.id.alertViewTwoOptionView).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertSuccessButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertCancelButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).isEnabled = false

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).text = title
                        // Only Next gets a label. The success and cancel buttons stay hidden and
                        // unlabelled, so cancelText is unused for SUCCESS.
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).text = buttonText

                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }

                        // Next reports ACTION_TAPPED, while the close image only dismisses and
                        // calls nothing back.
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).setOnClickListener{ v -> ShowFragmentAlertAction.onSuccessNextClick(callback, shown, v) }
                        dialog!!.findViewById<ImageView>(R.id.alertCloseButton).setOnClickListener{ v -> ShowFragmentAlertAction.onSuccessCloseClick(shown, v) }
                    }
                }

                // WARNING hides Next and shows the two-option row with success and cancel, so the
                // user chooses between buttonText and cancelText. Next still receives buttonText
                // even though it stays gone.
                DialogType.WARNING -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.fragment_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

                        dialog!!.findViewById<TextView>(R.id.alertNextButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertNextButton).visibility = View.GONE
                        dialog!!.findViewById<View>(R.id.alertViewTwoOptionView).visibility = View.VISIBLE
                        dialog!!.findViewById<LinearLayout>(R.id.alertViewTwoOptionView).isEnabled = true
                        dialog!!.findViewById<View>(R.id.alertSuccessButton).visibility = View.VISIBLE
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).isEnabled = true
                        dialog!!.findViewById<View>(R.id.alertCancelButton).visibility = View.VISIBLE
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).isEnabled = true

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).text = title
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).text = cancelText

                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }

                        // There are three distinct exits: success reports ACTION_TAPPED, cancel
                        // reports CANCEL_TAPPED, and the close image dismisses with no callback.
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).setOnClickListener{ v -> ShowFragmentAlertAction.onWarningSuccessClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).setOnClickListener{ v -> ShowFragmentAlertAction.onWarningCancelClick(callback, shown, v) }
                        dialog!!.findViewById<ImageView>(R.id.alertCloseButton).setOnClickListener{ v -> ShowFragmentAlertAction.onWarningCloseClick(shown, v) }
                    }
                }

                // ERROR has the same visible set as SUCCESS, only Next. Success and cancel are
                // labelled and wired here but stay gone.
                DialogType.ERROR -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.fragment_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

                        dialog!!.findViewById<TextView>(R.id.alertNextButton).isEnabled = true
                        dialog!!.findViewById<View>(R.id.alertNextButton).visibility = View.VISIBLE
                        dialog!!.findViewById<View>(R.id.alertViewTwoOptionView).visibility = View.GONE
                        dialog!!.findViewById<LinearLayout>(R.id.alertViewTwoOptionView).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertSuccessButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertCancelButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).isEnabled = false

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).text = title
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).text = cancelText

                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }

                        // ERROR's Next handler reports CANCEL_TAPPED, not ACTION_TAPPED. For
                        // example, a caller that proceeds on ACTION_TAPPED does not proceed when
                        // the user taps the only visible button of an ERROR alert.
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).setOnClickListener{ v -> ShowFragmentAlertAction.onErrorNextClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).setOnClickListener{ v -> ShowFragmentAlertAction.onErrorSuccessClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).setOnClickListener{ v -> ShowFragmentAlertAction.onErrorCancelClick(callback, shown, v) }
                        dialog!!.findViewById<ImageView>(R.id.alertCloseButton).setOnClickListener{ v -> ShowFragmentAlertAction.onErrorCloseClick(shown, v) }
                    }
                }

                // INFO uses the same visibility setup as SUCCESS and ERROR. Here buttonText goes
                // to Next and the hidden success button, and cancelText to the hidden cancel button.
                DialogType.INFO -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.fragment_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

                        dialog!!.findViewById<TextView>(R.id.alertNextButton).isEnabled = true
                        dialog!!.findViewById<View>(R.id.alertNextButton).visibility = View.VISIBLE
                        dialog!!.findViewById<View>(R.id.alertViewTwoOptionView).visibility = View.GONE
                        dialog!!.findViewById<LinearLayout>(R.id.alertViewTwoOptionView).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertSuccessButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertCancelButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).isEnabled = false

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).text = title
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).text = cancelText

                        dialog!!.setCanceledOnTouchOutside(true)
                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }

                        // As in ERROR, the visible Next button reports CANCEL_TAPPED. The success
                        // and cancel handlers are attached to buttons this branch leaves gone.
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).setOnClickListener{ v -> ShowFragmentAlertAction.onInfoNextClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).setOnClickListener{ v -> ShowFragmentAlertAction.onInfoSuccessClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).setOnClickListener{ v -> ShowFragmentAlertAction.onInfoCancelClick(callback, shown, v) }
                        dialog!!.findViewById<ImageView>(R.id.alertCloseButton).setOnClickListener{ v -> ShowFragmentAlertAction.onInfoCloseClick(shown, v) }
                    }
                }

                // Every button is set to GONE, so the close image is the only visible control
                // wired here. Cancelling by back or by an outside touch also closes the alert.
                // title is the only text the user sees.
                DialogType.ONLY_MESSAGE -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.fragment_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

                        dialog!!.findViewById<TextView>(R.id.alertNextButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertNextButton).visibility = View.GONE
                        dialog!!.findViewById<View>(R.id.alertViewTwoOptionView).visibility = View.GONE
                        dialog!!.findViewById<LinearLayout>(R.id.alertViewTwoOptionView).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertSuccessButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertCancelButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).isEnabled = false

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).text = title
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).text = cancelText

                        dialog!!.setCanceledOnTouchOutside(true)

                        // No buttons shown: let the message text wrap and stretch to the card's bottom
                        var layoutParams = dialog!!.findViewById<TextView>(R.id.alertViewMainText).layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        // The card's id is used as a ConstraintLayout constraint target, so the
                        // card must be a sibling of the text or its parent. The field edits alone
                        // do not trigger layout; requestLayout below makes the view measure again
                        // with them.
                        layoutParams.bottomToBottom = dialog!!.findViewById<CardView>(R.id.alertViewCardView).id

                        // These edits happen before show(), so the first drawn frame already uses
                        // the wrapped height and the new bottom anchor.
                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).requestLayout()

                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }

                        // These handlers sit on buttons set to GONE above. In this state only the
                        // close image can fire one of this branch's handlers.
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).setOnClickListener{ v -> ShowFragmentAlertAction.onOnlyMessageSuccessClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).setOnClickListener{ v -> ShowFragmentAlertAction.onOnlyMessageCancelClick(callback, shown, v) }
                        dialog!!.findViewById<ImageView>(R.id.alertCloseButton).setOnClickListener{ v -> ShowFragmentAlertAction.onOnlyMessageCloseClick(shown, v) }
                    }
                }

                // Set up like ONLY_MESSAGE, with the same hidden buttons and stretched message. It
                // differs only in which handlers receive the clicks.
                DialogType.CHOICE -> {
                    if (context != null) {
                        dialog = Dialog(context)
                        val shown = AlertDialogManager().also { it.dialog = dialog }
                        dialog!!.setContentView(R.layout.fragment_main_alert_dialog)
                        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog!!.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

                        dialog!!.findViewById<TextView>(R.id.alertNextButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertNextButton).visibility = View.GONE
                        dialog!!.findViewById<View>(R.id.alertViewTwoOptionView).visibility = View.GONE
                        dialog!!.findViewById<LinearLayout>(R.id.alertViewTwoOptionView).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertSuccessButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).isEnabled = false
                        dialog!!.findViewById<View>(R.id.alertCancelButton).visibility = View.GONE
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).isEnabled = false

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).text = title
                        dialog!!.findViewById<TextView>(R.id.alertNextButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).text = buttonText
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).text = cancelText

                        dialog!!.setCanceledOnTouchOutside(true)

                        // The cast throws ClassCastException if the text's parent is not a
                        // ConstraintLayout, because a view's params type follows its parent.
                        var layoutParams = dialog!!.findViewById<TextView>(R.id.alertViewMainText).layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        layoutParams.bottomToBottom = dialog!!.findViewById<CardView>(R.id.alertViewCardView).id

                        dialog!!.findViewById<TextView>(R.id.alertViewMainText).requestLayout()

                        if (context is Activity){
                            if (!context.isFinishing ) {
                                dialog!!.show()
                            }
                        }else {
                            dialog!!.show()
                        }

                        dialog!!.findViewById<TextView>(R.id.alertSuccessButton).setOnClickListener{ v -> ShowFragmentAlertAction.onChoiceSuccessClick(callback, shown, v) }
                        dialog!!.findViewById<TextView>(R.id.alertCancelButton).setOnClickListener{ v -> ShowFragmentAlertAction.onChoiceCancelClick(callback, shown, v) }
                        dialog!!.findViewById<ImageView>(R.id.alertCloseButton).setOnClickListener{ v -> ShowFragmentAlertAction.onChoiceCloseClick(shown, v) }
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Static click targets for show's one- and two-button alerts. Every handler ignores its view
     * argument. The `!!` throws if the passed manager holds null, but show always passes one built
     * after the alert was assigned.
     */
    class ShowAlertAction {
        companion object {
            /**
             * Bound by SUCCESS. Five handlers in this class share this exact body, running the
             * callback with ACTION_TAPPED and then dismissing. They differ only in which branch
             * binds them.
             */
            fun onSuccessClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onInfoClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Bound by the CHOICE branch, not by WARNING, which uses the question handlers below.
             */
            fun onWarningClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onErrorClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Bound to the positive card of show's WARNING alert. The callback runs while the
             * dialog is still on screen, and dismissal follows.
             */
            fun onQuestionPositiveClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * The only handler in this class without a callback. Closing the question alert this
             * way reports nothing.
             */
            fun onQuestionNegativeClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }
        }
    }

    /**
     * Click targets for showFragment. Handlers that take a callback report first and dismiss
     * second. ACTION_TAPPED comes from every success button and from SUCCESS's Next; CANCEL_TAPPED
     * comes from every cancel button and from ERROR's and INFO's Next.
     */
    class ShowFragmentAlertAction {
        companion object {
            /**
             * Like every close handler here, it takes no callback. The close image in each
             * showFragment branch therefore ends the alert without any DialogResult.
             */
            fun onOnlyMessageCloseClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Attached to CHOICE's success button, which showFragment leaves gone.
             */
            fun onChoiceSuccessClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Attached to CHOICE's cancel button, also gone. Its body matches every other cancel
             * handler here.
             */
            fun onChoiceCancelClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onChoiceCloseClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * The success button of WARNING's two-option row, visible in that branch, reports
             * ACTION_TAPPED.
             */
            fun onWarningSuccessClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * The cancel button of WARNING's two-option row, visible in that branch, reports
             * CANCEL_TAPPED.
             */
            fun onWarningCancelClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onWarningCloseClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Bound to ERROR's Next, the single visible button of that alert, yet it reports
             * CANCEL_TAPPED.
             */
            fun onErrorNextClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Attached to ERROR's success button, which that branch leaves gone.
             */
            fun onErrorSuccessClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onErrorCancelClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onErrorCloseClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Bound to INFO's only visible button. Like ERROR's Next, it reports CANCEL_TAPPED.
             */
            fun onInfoNextClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * The only Next handler that reports ACTION_TAPPED.
             */
            fun onSuccessNextClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onSuccessCloseClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Attached to INFO's success button, which that branch leaves gone.
             */
            fun onInfoSuccessClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onInfoCancelClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            fun onInfoCloseClick(alertDialogManager: AlertDialogManager, view: View){
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Attached to ONLY_MESSAGE's success button, which that branch leaves gone.
             */
            fun onOnlyMessageSuccessClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.ACTION_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }

            /**
             * Attached to ONLY_MESSAGE's cancel button, also gone; it reports CANCEL_TAPPED when
             * invoked.
             */
            fun onOnlyMessageCancelClick(callback: (DialogResult) -> Unit, alertDialogManager: AlertDialogManager, view: View){
                callback(DialogResult.CANCEL_TAPPED)
                alertDialogManager.dialog!!.dismiss()
            }
        }
    }

    /**
     * Callers that use `instance` all share one `dialog` field; each alert's buttons still dismiss
     * their own alert. Because the property is a var, the
     * shared instance can be replaced at any time.
     */
    companion object {
        @JvmField var instance = AlertDialogManager()
        /**
         * getInstance, instance(), init and shared each read the field at call time and return its
         * current value. None of them, init included, creates a manager.
         */
        fun getInstance() = instance
        fun instance() = instance
        fun init() = instance
        val shared get() = instance
    }
}
