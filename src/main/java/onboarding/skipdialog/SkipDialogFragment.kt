/*
 * A full-screen onboarding dialog that forwards button taps to a SkipDialogListener. onCreateView
 * inflates the layout and binds the three views, then onViewCreated attaches click handlers, so
 * views exist before handlers use them. Close and continue both report onDismiss, while the skip
 * area reports onSkip.
 */
package onboarding.skipdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.mellavel.R

class SkipDialogFragment(
    private var listener: SkipDialogListener? = null
) : DialogFragment() {

    /**
     * These lateinit views are set only by bindViews, so reading them earlier throws an
     * uninitialized-property exception.
     */
    lateinit var rootView: View
    lateinit var closeButton: ImageView
    lateinit var continueButton: Button
    lateinit var skipButton: ConstraintLayout

    /**
     * Set listener for dialog events (skip, dismiss)
     */
    fun setListener(listener: SkipDialogListener): SkipDialogFragment {
        this.listener = listener
        // Returning the fragment lets the listener be set in the same expression that creates the
        // dialog.
        return this
    }

    /** ---------------------
     * Click Actions
     * ---------------------*/

    /**
     * Handle close button click
     * @param view Clicked view
     */
    private fun onCloseClick(view: View) {
        // No dismiss call happens here, so the listener must close the dialog. With no listener,
        // the tap does nothing.
        listener?.onDismiss()
    }

    /**
     * Handle continue button click
     * @param view Clicked view
     */
    private fun onContinueClick(view: View) {
        listener?.onDismiss()
    }

    /**
     * Handle skip button click
     * @param view Clicked view
     */
    private fun onSkipClick(view: View) {
        listener?.onSkip()
    }

    /**
     * Bind click listeners to buttons
     */
    fun bindClickListeners() {
        closeButton.setOnClickListener { onCloseClick(it) }
        continueButton.setOnClickListener { onContinueClick(it) }
        skipButton.setOnClickListener { onSkipClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen theme must be set here in onCreate, before the dialog window is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.onboarding_skip_dialog_fragment, container, false)

        // This must run before onViewCreated, because bindClickListeners reads these fields.
        bindViews()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bind click listeners
        bindClickListeners()
    }

    /**
     * Bind view references to member variables
     */
    fun bindViews() {
        closeButton = rootView.findViewById(R.id.onboardingSkipCloseButton)
        continueButton = rootView.findViewById(R.id.onboardingSkipContinueButton)
        skipButton = rootView.findViewById(R.id.onboardingSkipSkipButton)
    }
}
