/*
 * Bottom sheet that inflates a rating confirmation layout with a finish button. initFinishButton
 * searches rootView, so it must be called after onCreateView has set rootView. Otherwise the
 * lateinit access throws.
 */
package app.rating.confirm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView

class RatingFeedbackConfirmationSheet : BottomSheetDialogFragment() {

    lateinit var rootView: View
    lateinit var finishButton: MaterialCardView

    fun initFinishButton() {
        finishButton = rootView.findViewById(R.id.ratingFeedbackConfirmationFinishButton)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate, before the dialog is built, so the theme applies to it.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the dialog attaches the returned view itself.
        rootView = inflater.inflate(
            R.layout.fragment_rating_feedback_confirmation_bottom_sheet, container, false
        )

        (dialog as BottomSheetDialog).behavior.apply {
            // The dialog already exists when onCreateView runs, so the cast is made on a non-null
            // dialog.
            isDraggable = true
        }

        return rootView
    }
}
