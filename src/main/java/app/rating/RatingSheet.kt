/*
 * Shows a draggable bottom sheet with a star rating bar, a review button and a remind-later link.
 * onCreateView inflates the layout, then binds views before attaching listeners, because the
 * listeners use the lateinit fields that bindViews fills. Each touch on the rating bar enables or
 * disables the review button from the current rating, then lets the bar handle the event. Review
 * opens a feedback dialog on this fragment's child manager, and remind-later closes the sheet.
 */
package app.rating

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import rating.feedback.RatingFeedbackDialog

class RatingSheet : BottomSheetDialogFragment() {

    lateinit var rootView: View
    lateinit var ratingBar: RatingBar
    lateinit var reviewButton: MaterialButton
    lateinit var remindLater: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here because it must be in place before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.fragment_rating_screen_bottom_sheet, container, false)
        // Must run before the bind calls below, or they would touch uninitialised lateinit views.
        bindViews()
        bindTouchListener()
        bindClickListeners()
        (dialog as BottomSheetDialog).behavior.isDraggable = true
        return rootView
    }

    fun bindViews() {
        ratingBar = rootView.findViewById(R.id.ratingBarScreenRatingBar)
        reviewButton = rootView.findViewById(R.id.ratingBarScreenReviewButton)
        remindLater = rootView.findViewById(R.id.ratingScreenRemindLaterButton)
    }

    fun bindClickListeners() {
        remindLater.setOnClickListener(::onRemindLaterClicked)
        reviewButton.setOnClickListener(::onReviewClicked)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindTouchListener() {
        ratingBar.setOnTouchListener(::onRatingTouched)
    }
    private fun onRemindLaterClicked(view: View) {
        dismiss()
    }

    private fun onReviewClicked(view: View) {
        // Using childFragmentManager ties the feedback dialog to this sheet's lifecycle.
        RatingFeedbackDialog().show(childFragmentManager, "rating_feedback_screen")
    }

    private fun onRatingTouched(view: View, event: MotionEvent) : Boolean {
        if (ratingBar.rating == 0f) {
            disableReviewButton()
        } else {
            enableReviewButton()
        }
        // Returning the bar's own result keeps the stars responding to the drag; the rating
        // checked above is the value before this event.
        return ratingBar.onTouchEvent(event)
    }

    fun disableReviewButton() {
        reviewButton.isEnabled = false
        reviewButton.setBackgroundColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.disabled_teal_button_background_color
            )
        )
        reviewButton.setTextColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.teal_button_disabled_text_color
            )
        )
    }

    fun enableReviewButton() {
        reviewButton.setBackgroundColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.authentication_teal_color
            )
        )
        reviewButton.setTextColor(
            ContextCompat.getColor(
                context ?: requireContext(),
                R.color.white
            )
        )

        reviewButton.isEnabled = true
    }


}
