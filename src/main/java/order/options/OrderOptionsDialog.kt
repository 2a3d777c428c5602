/*
 * Bottom sheet offering two actions on an order, each forwarded to the order detail screen.
 * onCreateView inflates the layout, then bindViews fills the lateinit buttons, then
 * bindClickListeners attaches the handlers; the listeners need the buttons, so this order must
 * hold. The remove button ends in confirmRemoveOrder and the cancel button in confirmCancelOrder
 * on the parent screen, each only while the fragment is added.
 */
package order.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.order_detail.screen.OrderPositionDetailScreen
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class OrderOptionsDialog(private val host: OrderPositionDetailScreen? = null) : BottomSheetDialogFragment() {
    /**
     * Evaluated on every read: it uses the constructor host when one is given, else casts the
     * hosting activity, and requireActivity throws if the fragment is detached.
     */
    val parentActivity: OrderPositionDetailScreen get() = host ?: requireActivity() as OrderPositionDetailScreen
    lateinit var rootView: View
    lateinit var removeButton: ConstraintLayout
    lateinit var cancelButton: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_order_position_detail_options_bottom_sheet, container, false)
        bindViews()
        bindClickListeners()

        return rootView
    }

    fun bindViews() {
        removeButton = rootView.findViewById(R.id.orderDetailRemoveOrderButton)
        cancelButton = rootView.findViewById(R.id.orderDetailCancelOrderButton)
    }

    fun bindClickListeners() {
        removeButton.setOnClickListener(::handleRemoveClick)
        cancelButton.setOnClickListener(::handleCancelClick)
    }

    private fun handleRemoveClick(triggeredView: View) {
        // Guards against a tap that arrives after detach, when the parent lookup could throw.
        if(isAdded) {
            refreshParentScreen()
        }
    }

    private fun handleCancelClick(triggeredView: View) {
        if(isAdded) {
            closeParentScreen()
        }
    }

    fun closeParentScreen() {
        parentActivity.confirmCancelOrder()
    }

    fun refreshParentScreen() {
        parentActivity.confirmRemoveOrder()
    }
}
