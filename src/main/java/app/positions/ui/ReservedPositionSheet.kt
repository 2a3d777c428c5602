/*
 * Bottom sheet offering two actions for a reserved position, each handed back to the detail
 * screen. Moving goes straight to the screen's move confirmation. Releasing first asks for
 * confirmation in a warning dialog, and only an ACTION_TAPPED result reaches the release
 * confirmation.
 */
package app.positions.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.reserved_detail.screen.ReservedPositionDetailScreen

class ReservedPositionSheet(private val host : ReservedPositionDetailScreen? = null) : BottomSheetDialogFragment()  {

    /**
     * Uses the host passed in; otherwise it casts the hosting activity, which must then be a
     * ReservedPositionDetailScreen or the cast throws.
     */
    val parentScreen: ReservedPositionDetailScreen get() = host ?: requireActivity() as ReservedPositionDetailScreen

    lateinit var rootView: View

    lateinit var moveToPositionButton: ConstraintLayout
    lateinit var releaseButton: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_reserved_positions_detail_options_bottom_sheet, container, false)
        // bindViews must run before bindClickListeners, which uses the lateinit buttons that
        // bindViews sets.
        bindViews()
        bindClickListeners()
        return rootView
    }

    fun bindViews(){
        moveToPositionButton = rootView.findViewById(R.id.reservedDetailMoveToPositionsButton)
        releaseButton = rootView.findViewById(R.id.reservedDetailReleaseButton)
    }

    fun bindClickListeners(){
        moveToPositionButton.setOnClickListener {
            // Ignores taps once the fragment is no longer added, since requireActivity inside
            // parentScreen would then throw.
            if (isAdded){
                parentScreen.showMoveConfirmation()
            }
        }
        releaseButton.setOnClickListener {
            if (isAdded){
                AlertDialogManager.getInstance().show(DialogType.WARNING, this.activity?: requireActivity(),
                    "Do you want to release your reserved position?",
                    "Release", "Cancel") { dialogResult ->
                    if (dialogResult == DialogResult.ACTION_TAPPED) {
                        // Any other result, such as Cancel, does nothing further.
                        parentScreen.showReleaseConfirmation()
                    }
                }
            }
        }
    }

}
