/*
 * Lets the user split a position's amount into two parts by dragging a seek bar, previewing both
 * parts live and returning the chosen split through a callback. onCreateView inflates the layout,
 * binds the views and starts the bar at half. It then attaches the seek and confirm listeners. The
 * lateinit view fields are only usable after bindViews, so this order matters. Confirming reports
 * the bar's current progress and closes the dialog, and onResume widens the window to the screen
 * width.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.mellavel.R
import com.google.android.material.button.MaterialButton

/**
 * onSplitConfirmed receives the seek bar progress, which updateAmounts treats as the percentage of
 * amount in the first part. A dialog the system recreates has no amount or callback, so it closes
 * itself.
 */
class SplitPositionDialog(
    private val amount: Double = 0.0,
    private val onSplitConfirmed: (Int) -> Unit = {}
) : DialogFragment() {

    private lateinit var percentageSeekBar: SeekBar
    private lateinit var amount1TextView: TextView
    private lateinit var amount2TextView: TextView
    private lateinit var confirmButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.split_position_dialog, container, false)
        // The safe calls make this do nothing when there is no dialog window.
        setTransparentBackground()
        bindViews(view)

        // The bar is set before its listener is attached, so the first preview comes from
        // resetSeekBar's own updateAmounts call.
        resetSeekBar()
        attachSeekListener()
        setConfirmListener()

        return view
    }

    private fun bindViews(view: View) {
        percentageSeekBar = view.findViewById(R.id.percentage_seekbar)
        amount1TextView = view.findViewById(R.id.amount1)
        amount2TextView = view.findViewById(R.id.amount2)
        confirmButton = view.findViewById(R.id.split_confirm_button)
    }

    private fun setTransparentBackground() {
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun attachSeekListener() {
        percentageSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This fires for both code and user changes, so both amounts follow the bar at
                // every step.
                updateAmounts(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit

        })
    }

    private fun setConfirmListener() {
        confirmButton.setOnClickListener {
            // Progress is read at tap time, so the callback gets the last position, or 50 if the
            // bar was never moved.
            onSplitConfirmed(percentageSeekBar.progress)
            dismiss()
        }
    }

    private fun resetSeekBar() {
        percentageSeekBar.progress = 50
        updateAmounts(50)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the full width is applied again each time the dialog
        // returns to the foreground.
        fitDialogWidth()
    }

    private fun fitDialogWidth() {
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    // Amounts below 1 get more decimal places so small values stay visible
    private fun updateAmounts(progress: Int) {
        // The two parts add back to amount: with amount 250 and progress 30 they are 75.0 and
        // 175.0, shown as 75.00 and 175.00. The decimal count depends on the total, not on each
        // part: amount 0.5 at 30 gives 0.15000 and 0.35000.
        val amount1 = amount * progress / 100
        val amount2 = amount * (100 - progress) / 100

        if (amount >= 1) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            amount1TextView.text = String.format("%.2f", amount1)
            amount2TextView.text = String.format("%.2f", amount2)
        } else {
            amount1TextView.text = String.format("%.5f", amount1)
            amount2TextView.text = String.format("%.5f", amount2)
        }
    }
}
