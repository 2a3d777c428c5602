/*
 * Presents hold or unhold, remove, and close actions for a short position as a bottom sheet. Each
 * action opens the matching dialog on the short position detail screen. The hold label and the
 * hold action both read the hold flag of HopperStateHolder.instance.shortPosition: a value of "1"
 * means the position is held. onCreateView must inflate and run findViews before the other setup
 * steps, because the lateinit views are used right after.
 */
package app.shortposition

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.model2.HopperStateHolder
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen.ShortPositionDetailScreen
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShortPositionOptionsSheet(private val host: ShortPositionDetailScreen? = null) : BottomSheetDialogFragment() {
    /**
     * Resolves to the host passed in when there is one, otherwise to the attached activity.
     * requireActivity throws when the fragment is detached, and the cast fails if the activity is
     * a different screen.
     */
    val screen: ShortPositionDetailScreen get() = host ?: requireActivity() as ShortPositionDetailScreen

    lateinit var rootView: View
    lateinit var holdButton: ConstraintLayout
    lateinit var removeButton: ConstraintLayout
    lateinit var closeButton: ConstraintLayout

    lateinit var holdText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog style must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_short_position_detail_options_bottom_sheet, container, false)

        // The order matters: the views must be found before the label is set or the listeners are
        // attached.
        findViews()
        updateHoldText()
        bindClickListeners()

        return rootView
    }


    fun findViews() {
        holdButton = rootView.findViewById(R.id.shortDetailHoldShortPositionButton)
        removeButton = rootView.findViewById(R.id.shortDetailRemoveShortPositionButton)
        closeButton = rootView.findViewById(R.id.shortDetailCloseShortPositionButton)

        holdText = rootView.findViewById(R.id.shortDetailHoldShortPositionText)
    }

    fun updateHoldText() {
        val shortPosition = HopperStateHolder.instance.shortPosition
        // A null position or any value other than "1" shows "Hold position". The label is computed
        // once per view creation and is not refreshed while the sheet is open.
        if (shortPosition?.hold == "1")
            holdText.text = "Unhold position"
        else
            holdText.text = "Hold position"
    }

    fun bindClickListeners() {
        holdButton.setOnClickListener(this::onHoldClicked)
        removeButton.setOnClickListener(this::onRemoveClicked)
        closeButton.setOnClickListener(this::onCloseClicked)
    }

    private fun onHoldClicked(view: View) {
        // Clicks that arrive after the fragment is detached are ignored. Without this check,
        // reaching screen could throw.
        if (isAdded) {
            toggleHold()
        }
    }

    private fun onRemoveClicked(view: View) {
        if (isAdded)
            confirmRemove()
    }

    private fun onCloseClicked(view: View) {
        if (isAdded)
            closeDetail()
    }

    fun closeDetail() {
        screen.showCloseDialog()
    }

    fun toggleHold() {
        val shortPosition = HopperStateHolder.instance.shortPosition

        // This uses the same test as updateHoldText, so the dialog matches the label as long as
        // the state has not changed since the view was created.
        if (shortPosition?.hold == "1") {
            screen.showReleaseDialog()
        } else {
            screen.showHoldDialog()
        }
    }

    fun confirmRemove() {
        screen.showRemoveDialog()
    }

}
