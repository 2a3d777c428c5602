/*
 * Collects a six-character code in a bottom sheet and hands it to a ResultCallback. onCreateView
 * inflates the layout, and bindViews finds the input and buttons and turns confirm off.
 * onViewCreated then calls setupListeners, which ties confirm's enabled state to the input length
 * and wires both buttons. Without setListener the taps reach no one, and because the callback is a
 * plain field, a recreated sheet has none.
 */
package app.lifecycle

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class TwoFactorDialog : BottomSheetDialogFragment() {
    private lateinit var rootView: View

    private lateinit var twoFactorInput: EditText
    private lateinit var confirmButton: MaterialButton
    private lateinit var cancelButton: MaterialButton

    private var listener: ResultCallback? = null

    private fun bindViews() {
        twoFactorInput = rootView.findViewById(R.id.twoFactorInput)
        confirmButton = rootView.findViewById(R.id.twoFactorConfirmButton)
        cancelButton = rootView.findViewById(R.id.twoFactorCancelButton)

        // disabling the button by default
        confirmButton.isEnabled = false
    }

    fun setListener(listener: ResultCallback): TwoFactorDialog {
        this.listener = listener
        return this
    }

    /**
     * Sends the typed text but leaves the sheet open, so the callback decides when to dismiss, for
     * instance after checking the code.
     */
    private fun onConfirmClicked(dialog: TwoFactorDialog, view: View) {
        val code: String = twoFactorInput.text?.toString() ?: ""

        dialog.listener?.onResult(code)
    }

    /**
     * Unlike confirm, cancel reports first and then closes the sheet itself.
     */
    private fun onCancelClicked(dialog: TwoFactorDialog, view: View) {
        dialog.listener?.onCancel()
        dialog.dismiss()
    }

    /**
     * Needs bindViews to have run; onViewCreated calls it after onCreateView has set the fields.
     */
    fun setupListeners() {
        twoFactorInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // This check counts characters only: "12ab56" enables confirm just as "123456" does,
            // while five or seven characters disable it.
            override fun afterTextChanged(editable: Editable?) {
                // only a complete six-digit code can be confirmed
                confirmButton.isEnabled = !(editable == null || editable.isEmpty() || editable.length != 6)
            }
        })

        confirmButton.setOnClickListener {
            onConfirmClicked(this, it)
        }

        cancelButton.setOnClickListener {
            onCancelClicked(this, it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(
            R.layout.dialog_2fa_input, container, false
        )

        bindViews()

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(true)

        (dialog as BottomSheetDialog).behavior.isDraggable = true

        return rootView
    }

    /**
     * The safe calls mean a missing dialog or window just skips the resize.
     */
    override fun onResume() {
        super.onResume()
        val window = dialog?.window
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
    }
}
