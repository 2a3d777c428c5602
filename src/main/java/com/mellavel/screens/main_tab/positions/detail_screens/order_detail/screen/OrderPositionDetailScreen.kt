/*
 * Shows one order taken from HopperStateHolder on a two-page ViewPager2 and offers cancel and
 * remove flows for it. onCreate inflates the layout, binds views, attaches the pager adapter and
 * then wires the buttons, and that order matters because every view field is lateinit. The tab
 * buttons are the only way to change pages; each one resets both tab highlights, marks its own tab
 * and moves the pager to the matching index. Cancel and remove first ask for confirmation, then
 * show a loader and call PelmelixHopper on an IO coroutine. The callback hops back to Main to
 * dismiss the loader and show a result dialog, and on success the activity finishes when that
 * dialog is closed.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.order_detail.screen

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R

import alert.AlertDialogManager
import app.auth.LoaderManager
import app.analytics.HopperSession
import dialog.DialogResult
import dialog.DialogType
import app.model2.HopperStateHolder
import app.orderdetail.OrderDetailInfoFragment
import app.orderdetail.TechnicalAnalysisFragment
import order.options.OrderOptionsDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper
import unnamed.HopperOrder

/**
 * Holds the views, the selected order and the two page fragments that the pager adapter and the
 * cancel and remove flows share.
 */
class OrderPositionDetailScreen : BaseActivity() {
    /**
     * All view fields are assigned in bindViews, and reading one before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backButton: ConstraintLayout
    lateinit var actionButton: ConstraintLayout
    lateinit var infoButton: ConstraintLayout
    lateinit var taButton: ConstraintLayout

    /**
     * Each tab has a text and an indicator card, and resetTabColors and the show methods toggle
     * them in pairs.
     */
    lateinit var infoText: TextView
    lateinit var taText: TextView

    lateinit var infoLine: CardView
    lateinit var taLine: CardView

    lateinit var viewPager: ViewPager2

    lateinit var viewPagerSelectionView: LinearLayout

    /**
     * Stays null when the holder has no order, in which case cancel and remove return before any
     * loader or request.
     */
    var order: HopperOrder? = null

    /**
     * The adapter hands back this instance for page 0 rather than building a new one, so this
     * object is the one the pager shows.
     */
    val detailFragment = OrderDetailInfoFragment()

    /**
     * The adapter returns this instance for page 1.
     */
    val cancelController = TechnicalAnalysisFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_order_position_screen_activity)
        // Views must be bound before setupViewPager and bindClickListeners touch them.
        bindViews()
        setupViewPager()
        bindClickListeners()
    }

    fun bindViews() {
        backButton = findViewById(R.id.orderDetailScreenBackButton)
        actionButton = findViewById(R.id.orderDetailActionButton)
        infoButton = findViewById(R.id.orderDetailScreenInfoButton)
        taButton = findViewById(R.id.orderDetailScreenTAButton)

        infoText = findViewById(R.id.orderDetailScreenInfoText)
        taText = findViewById(R.id.orderDetailScreenTAText)

        infoLine = findViewById(R.id.orderDetailScreenInfoIndicatorView)
        taLine = findViewById(R.id.orderDetailScreenTAIndicatorView)

        viewPager = findViewById(R.id.orderDetailScreenViewPager)

        viewPagerSelectionView = findViewById(R.id.orderDetailScreenViewPagerSelectionView)
        viewPagerSelectionView.isEnabled = false

        // The order is read once when the screen is created and is not read again by this class.
        order = HopperStateHolder.getInstance().order
    }

    fun bindClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        actionButton.setOnClickListener {
            // The dialog is built with this activity and added through the activity's fragment
            // manager under a fixed tag.
            val dialog = OrderOptionsDialog(this)
            dialog.show(supportFragmentManager, "orderActionBottomSheet")
        }

        infoButton.setOnClickListener {
            showInfoTab()
        }

        taButton.setOnClickListener {
            showTaTab()
        }
    }

    /**
     * Clearing both tabs first leaves exactly one tab highlighted; index 0 matches the page-0
     * fragment in the adapter.
     */
    fun showInfoTab() {
        resetTabColors()
        infoText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.authentication_teal_color))
        infoLine.visibility = View.VISIBLE
        // The second argument true makes the pager animate the scroll to the page.
        viewPager.setCurrentItem(0, true)
    }

    /**
     * Same steps as showInfoTab, but for index 1, the second page in the adapter.
     */
    fun showTaTab() {
        resetTabColors()
        taText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.authentication_teal_color))
        taLine.visibility = View.VISIBLE
        viewPager.setCurrentItem(1, true)
    }

    fun setupViewPager() {
        viewPager.adapter = OrderPagerAdapter(this)
        // Swiping is turned off so the page can only change through the tab buttons, which keeps
        // the highlight and the visible page in step.
        viewPager.isUserInputEnabled = false
    }

    fun resetTabColors() {
        infoText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positions_open_gray_title_color))
        taText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positions_open_gray_title_color))
        // INVISIBLE hides the indicators but keeps their layout space, so the tab row does not
        // shift when tabs switch.
        infoLine.visibility = View.INVISIBLE
        taLine.visibility = View.INVISIBLE
    }

    /**
     * Asks for confirmation, then sends a cancel request chosen by order type and reports the
     * result in a second dialog.
     */
    fun confirmCancelOrder() {
        AlertDialogManager.getInstance().show(DialogType.WARNING, this, getString(R.string.do_you_order_cancel), getString(R.string.cancel), getString(
            R.string.no)) {
            if (it == DialogResult.ACTION_TAPPED) {
                // An id of "123" becomes 123, while a null order, a null id or a value like "12a"
                // ends the handler here with no loader shown.
                val orderId = order?.id?.toIntOrNull() ?: return@show
                LoaderManager.getInstance().showLoader(this)
                // Exact, case-sensitive match: only "Trailing buy" goes to cancelTsbOrder, and any
                // other type, null included, goes to cancelOrder.
                if (order?.orderType == "Trailing buy") {
                    // The network call runs on an IO dispatcher thread so the main thread stays
                    // free while the loader is shown.
                    CoroutineScope(Dispatchers.IO).launch {
                        // The order id was read as a number before the loader was shown, so no
                        // request starts without a set, numeric id.
                        PelmelixHopper.cancelTsbOrder(
                            HopperSession.accessor.getInstance().hopper?.id ?: "",
                            orderId,
                        ) { _, error ->
                            CoroutineScope(Dispatchers.Main).launch {
                                // The loader is dismissed before either branch runs, so it closes
                                // on both success and error.
                                LoaderManager.getInstance().dismissLoader()
                                if (error != null) {
                                    // The error message goes to the Crashlytics log, with a null
                                    // message written as an empty string.
                                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                    AlertDialogManager.getInstance().show(
                                        DialogType.ERROR,
                                        this@OrderPositionDetailScreen,
                                        this@OrderPositionDetailScreen.getString(R.string.there_is_err_req_order_filled),
                                        getString(R.string.close),
                                        getString(R.string.close),
                                    ) {
                                    }
                                } else {
                                    AlertDialogManager.getInstance().show(
                                        DialogType.ERROR,
                                        this@OrderPositionDetailScreen,
                                        this@OrderPositionDetailScreen.getString(R.string.order_cancel_success),
                                        getString(R.string.ok),
                                        getString(R.string.ok),
                                    ) {
                                        // The screen closes only after the user taps the button on
                                        // the result dialog.
                                        this@OrderPositionDetailScreen.finish()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Orders that are not trailing are cancelled through cancelOrder, with the
                        // same loader and dialog handling as the branch above.
                        PelmelixHopper.cancelOrder(HopperSession.accessor.getInstance().hopper?.id ?: "", orderId) { _, error ->
                            CoroutineScope(Dispatchers.Main).launch {
                                LoaderManager.getInstance().dismissLoader()
                                if (error != null) {
                                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@OrderPositionDetailScreen, "There is an error with this request. The order may already be filled.", getString(
                                        R.string.close), getString(
                                        R.string.close)) {
                                    }
                                } else {
                                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@OrderPositionDetailScreen, getString(R.string.order_cancel_success), getString(
                                        R.string.ok), getString(
                                        R.string.ok)) {
                                        // Runs inside the activity, so this finish closes this
                                        // screen once the result dialog is tapped.
                                        finish()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as confirmCancelOrder, but non-trailing orders are removed through
     * deleteMultipleOrders and success shows the remove message.
     */
    fun confirmRemoveOrder() {
        AlertDialogManager.getInstance().show(DialogType.WARNING, this, "Do you want to remove your order?", "Remove", "No") {
            if (it == DialogResult.ACTION_TAPPED) {
                // The same id check as in cancel: a missing or non-numeric id ends the handler
                // before the loader appears.
                val orderId = order?.id?.toIntOrNull() ?: return@show
                LoaderManager.getInstance().showLoader(this)
                if (order?.orderType == "Trailing buy") {
                    CoroutineScope(Dispatchers.IO).launch {
                        PelmelixHopper.cancelTsbOrder(
                            HopperSession.accessor.getInstance().hopper?.id ?: "",
                            orderId,
                        ) { _, error ->
                            CoroutineScope(Dispatchers.Main).launch {
                                LoaderManager.getInstance().dismissLoader()
                                if (error != null) {
                                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                    AlertDialogManager.getInstance().show(
                                        DialogType.ERROR,
                                        this@OrderPositionDetailScreen,
                                        this@OrderPositionDetailScreen.getString(R.string.there_is_err_req_order_filled),
                                        getString(R.string.close),
                                        getString(R.string.close),
                                    ) {
                                    }
                                } else {
                                    AlertDialogManager.getInstance().show(
                                        DialogType.ERROR,
                                        this@OrderPositionDetailScreen,
                                        this@OrderPositionDetailScreen.getString(R.string.order_remove_success),
                                        getString(R.string.ok),
                                        null,
                                    ) {
                                        this@OrderPositionDetailScreen.finish()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        // deleteMultipleOrders is given the single id of this order.
                        PelmelixHopper.deleteMultipleOrders(HopperSession.accessor.getInstance().hopper?.id ?: "", orderId) { _, error ->
                            CoroutineScope(Dispatchers.Main).launch {
                                LoaderManager.getInstance().dismissLoader()
                                if (error != null) {
                                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                    AlertDialogManager.getInstance().show(
                                        DialogType.ERROR,
                                        this@OrderPositionDetailScreen,
                                        this@OrderPositionDetailScreen.getString(R.string.there_is_err_req_order_filled),
                                        getString(R.string.close),
                                        getString(R.string.close),
                                    ) {
                                    }
                                } else {
                                    AlertDialogManager.getInstance().show(
                                        DialogType.ERROR,
                                        this@OrderPositionDetailScreen,
                                        this@OrderPositionDetailScreen.getString(R.string.order_remove_success),
                                        getString(R.string.ok),
                                        null,
                                    ) {
                                        this@OrderPositionDetailScreen.finish()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared inner so it can return the outer activity's fragment fields.
     */
    inner class OrderPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * Two pages, indices 0 and 1, matching the indexes used by showInfoTab and showTaTab.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    // Position 0 maps to the detailFragment instance, any other to cancelController.
                    detailFragment
                }
                else -> {
                    // Every position other than 0 returns this fragment; with a count of 2 that is
                    // only position 1.
                    cancelController
                }
            }
        }
    }
}
