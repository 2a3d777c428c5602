/*
 * Bottom sheet that collects a written review and hands off to a confirmation sheet. onCreateView
 * inflates the layout, binds the views, attaches the listeners and adds the text watcher in that
 * order, since the last two use the lateinit fields that bindViews fills. A watcher keeps the send
 * button enabled and colored only while the field holds text. Send shows the confirmation sheet as
 * a child, and the cancel control dismisses this sheet. The dialog already exists when
 * onCreateView runs, so dragging can be switched on there.
 */
package rating.feedback

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.rating.confirm.RatingFeedbackConfirmationSheet
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class RatingFeedbackDialog : BottomSheetDialogFragment() {
    lateinit var rootView: View
    lateinit var backButton: ConstraintLayout
    lateinit var review: EditText
    /**
     * Its enabled state stays as the layout sets it until the first text change reaches the
     * watcher.
     */
    lateinit var sendButton: MaterialButton
    lateinit var cancelButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_rating_feedback_bottom_sheet, container, false)
        bindViews()
        bindClickListeners()
        addReviewTextWatcher()

        (dialog as BottomSheetDialog).behavior.isDraggable = true

        return rootView
    }

    fun bindViews() {
        review = rootView.findViewById(R.id.ratingFeedbackDialogReviewEditText)
        sendButton = rootView.findViewById(R.id.ratingFeedbackDialogSendButton)
        cancelButton = rootView.findViewById(R.id.ratingScreenRemindLaterButton)
    }

    fun bindClickListeners() {
        // backButton is not bound in bindViews()
        if (::backButton.isInitialized) backButton.setOnClickListener(::handleBackClick)
        cancelButton.setOnClickListener(::handleCancelClick)
        sendButton.setOnClickListener(::handleSendClick)
    }

    private fun handleBackClick(triggeredView: View) {
        dismiss()
    }

    private fun handleCancelClick(triggeredView: View) {
        dismiss()
    }

    private fun handleSendClick(triggeredView: View) {
        // Shown through childFragmentManager, so the confirmation sheet belongs to this dialog and
        // goes away with it.
        RatingFeedbackConfirmationSheet().show(childFragmentManager, "rating_confirmation_screen")
    }

    fun addReviewTextWatcher() {
        review.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every change decides the state: typing "a" enables, deleting back to ""
                // disables, and a lone space still counts as text and enables.
                if (s.toString() != "") {
                    enableSendButton()
                } else {
                    disableSendButton()
                }
            }
        })
    }

    /**
     * Colors are set by hand next to isEnabled so the look matches the state; enableSendButton
     * mirrors this with the enabled colors.
     */
    fun disableSendButton() {
        sendButton.isEnabled = false

        sendButton.setBackgroundColor(ContextCompat.getColor(context ?: requireContext(), R.color.disabled_teal_button_background_color))
        sendButton.setTextColor(ContextCompat.getColor(context ?: requireContext(), R.color.teal_button_disabled_text_color))
    }

    fun enableSendButton() {
        sendButton.setBackgroundColor(ContextCompat.getColor(context ?: requireContext(), R.color.authentication_teal_color))
        sendButton.setTextColor(ContextCompat.getColor(context ?: requireContext(), R.color.white))

        sendButton.isEnabled = true
    }
}
