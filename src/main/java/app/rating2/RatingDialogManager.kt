/*
 * Drives a three-step rating prompt built from bottom sheets: a star-rating sheet, a feedback form
 * and a thank-you confirmation. show2 inflates all three sheets up front, wires their buttons to
 * the private handlers and shows only the rating sheet. The handlers then move between sheets by
 * dismissing one and showing the next, through the shared dialog fields. Submitting a rating marks
 * the app as rated in shared preferences. It then sends ratings below four to the feedback sheet
 * and higher ones to the Play in-app review flow, whose request and launch are chained through
 * task listeners.
 */
package app.rating2

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import com.mellavel.R
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class RatingDialogManager {

    companion object{
        /**
         * Shared instance for callers; show2 can still be called on any instance, and each call
         * replaces that instance's three dialogs.
         */
        var instance = RatingDialogManager()
    }

    /**
     * These fields stay null until show2 runs, and every handler dereferences them with !!, so
     * handlers depend on show2 having filled them first.
     */
    var ratingScreenDialog: BottomSheetDialog? = null
    var feedbackDialog: BottomSheetDialog? = null
    var confirmationDialog: BottomSheetDialog? = null

    fun show2(context: Context) {
        ratingScreenDialog = BottomSheetDialog(context, R.style.RatingBottomSheetTheme)
        feedbackDialog = BottomSheetDialog(context, R.style.RatingBottomSheetTheme)
        confirmationDialog = BottomSheetDialog(context, R.style.RatingBottomSheetTheme)

        ratingScreenDialog!!.setContentView(R.layout.fragment_rating_screen_bottom_sheet)
        feedbackDialog!!.setContentView(R.layout.fragment_rating_feedback_bottom_sheet)
        confirmationDialog!!.setContentView(R.layout.fragment_rating_feedback_confirmation_bottom_sheet)

        // A transparent window background means only the layout's own background is drawn behind
        // each sheet's content.
        ratingScreenDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        feedbackDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        confirmationDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        ratingScreenDialog!!.findViewById<MaterialButton>(R.id.ratingBarScreenReviewButton)!!.setOnClickListener { it->
            onReviewClicked(this, context, it)
        }

        ratingScreenDialog!!.findViewById<TextView>(R.id.ratingScreenRemindLaterButton)!!.setOnClickListener { it->
            onRemindLaterClicked(this, it)
        }

        feedbackDialog!!.findViewById<MaterialButton>(R.id.ratingFeedbackDialogSendButton)!!.setOnClickListener { it->
            onSendFeedbackClicked(this, context, it)
        }

        // This ID is looked up inside the feedback sheet's own content, so the listener goes on
        // the feedback sheet's view, not on the rating sheet's view with the same ID.
        feedbackDialog!!.findViewById<TextView>(R.id.ratingScreenRemindLaterButton)!!.setOnClickListener { it->
            onFeedbackCancelClicked(this, it)
        }

        confirmationDialog!!.findViewById<TextView>(R.id.ratingFeedbackConfirmationFinishButton)!!.setOnClickListener { it->
            onConfirmationFinishClicked(this, it)
        }

        // Only the rating sheet appears now; the other two stay hidden until a handler shows them.
        ratingScreenDialog!!.show()
    }

    private fun onReviewClicked(host: RatingDialogManager, context: Context, view: View) {
        // The rating is a float read from the bar at click time; for example 3.5 goes to the
        // feedback sheet and 4.0 to the store review.
        val rating = host.ratingScreenDialog!!.findViewById<RatingBar>(R.id.ratingBarScreenRatingBar)!!.rating
        // The rated flag is stored before branching, so both outcomes count as rated, while
        // closing through remind later leaves it unset.
        context.getSharedPreferences("PelmelixAndroidAppPrefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("isAlreadyRated", true)
            .apply()
        // Low ratings ask for feedback, high ratings go to the in-app store review
        if (rating < 4) {
            host.ratingScreenDialog!!.dismiss()
            host.feedbackDialog!!.show()
        } else {
            host.ratingScreenDialog!!.dismiss()
            val manager = ReviewManagerFactory.create(context)
            // requestReviewFlow is asynchronous; its listener receives the finished task and
            // continues in onReviewFlowComplete.
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { it ->
                onReviewFlowComplete(manager, context, it)
            }
        }
    }

    private fun onReviewFlowComplete(manager: ReviewManager, context: Context, request: Task<*>){
        if (request.isSuccessful) {
            val reviewInfo = request.result as ReviewInfo
            // The cast requires the context passed to show2 to be an Activity; any other context
            // throws a ClassCastException here.
            val flow = manager.launchReviewFlow(context as Activity, reviewInfo)
            flow.addOnCompleteListener { it ->
                onReviewLaunchComplete(context, it)
            }
        } else {
            Toast.makeText(context, "Unknown error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onReviewLaunchComplete(context: Context, task: Task<*>){
        // The task is not inspected, so this message appears whenever the launched flow completes.
        Toast.makeText(context, "You already reviewed", Toast.LENGTH_SHORT).show()
    }

    private fun onRemindLaterClicked(host: RatingDialogManager, view: View) {
        host.ratingScreenDialog!!.dismiss()
    }

    private fun onSendFeedbackClicked(host: RatingDialogManager, context: Context, view: View) {
        val reviewTextEdit = host.feedbackDialog!!.findViewById<EditText>(R.id.ratingFeedbackDialogReviewEditText)!!
        val text = reviewTextEdit.text.toString()
        // Only an exactly empty string is rejected; whitespace-only text passes and moves on to
        // the confirmation sheet. The entered text is used only for this check.
        if(text != "") {
            host.feedbackDialog!!.dismiss()
            host.confirmationDialog!!.show()
        } else {
            Toast.makeText(context, "Review shouldn't be empty", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onFeedbackCancelClicked(host: RatingDialogManager, view: View) {
        host.feedbackDialog!!.dismiss()
    }

    private fun onConfirmationFinishClicked(host: RatingDialogManager, view: View) {
        host.confirmationDialog!!.dismiss()
    }
}
