/*
 * Shows a bottom sheet with the details of the order held in HopperStateHolder, and lets the user
 * cancel or remove that order. onCreateView inflates the layout, then looks up the views, attaches
 * the click handlers and fills in the order, in that order, because each step uses fields the step
 * before assigns. The cancel and remove icons open a warning prompt. Confirming it shows a loader
 * and starts a request on an IO coroutine. The request callback moves to the main thread to hide
 * the loader and report the outcome, and after a success, tapping the result dialog's action
 * dismisses this sheet.
 */
package app.orders.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import alert.AlertDialogManager
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.format.RelativeTime
import app.model2.HopperStateHolder
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

/**
 * The order is read from HopperStateHolder each time it is bound or a request is sent, so nothing
 * about the order is passed into the fragment itself.
 */
class OrderDetailDialog : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView, and bindViews reads it, so running bindViews any earlier would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    /**
     * These lateinit views are assigned only in bindViews, and reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var pairCardView: CardView
    lateinit var pairText: TextView
    lateinit var amountText: TextView
    lateinit var costAmountText: TextView
    lateinit var rateAmountText: TextView
    lateinit var trigger: TextView
    lateinit var triggerValue: TextView
    lateinit var orderDate: TextView
    lateinit var orderDateValue: TextView
    lateinit var timeText: TextView
    lateinit var cancelImage: ImageView
    lateinit var removeImage: ImageView
    lateinit var closeButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, which is why the bottom-sheet theme is
        // applied in onCreate and not in onCreateView.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the framework attaches the view that onCreateView returns.
        rootView = inflater.inflate(R.layout.fragment_order_detail_dialog, container, false)

        // bindListeners and bindOrder both use fields that bindViews assigns, so this call must
        // stay first.
        bindViews()
        bindListeners()
        bindOrder()

        return rootView
    }

    fun bindViews() {
        pairCardView = rootView.findViewById(R.id.orderDialogOverviewPairCardView)
        pairText = rootView.findViewById(R.id.orderDialogDetailCurrencyPairText)
        amountText = rootView.findViewById(R.id.orderDialogDetailAmountText)
        costAmountText = rootView.findViewById(R.id.orderDialogCostValue)
        rateAmountText = rootView.findViewById(R.id.orderDialogRateValue)
        timeText = rootView.findViewById(R.id.orderDialogDateAdded)
        trigger = rootView.findViewById(R.id.orderDetailTriggerText)
        triggerValue = rootView.findViewById(R.id.orderDetailTriggerValue)
        orderDate = rootView.findViewById(R.id.orderDetailOrderDateText)
        orderDateValue = rootView.findViewById(R.id.orderDetailOrderDateValue)
        cancelImage = rootView.findViewById(R.id.orderDetailCancelImage)
        removeImage = rootView.findViewById(R.id.orderDetailRemoveImage)
        closeButton = rootView.findViewById(R.id.orderDetailBottomCloseButton)
    }

    fun bindListeners() {
        // Each handler receives the tapped view but does not use it.
        cancelImage.setOnClickListener { onCancelClick(it) }
        removeImage.setOnClickListener { onRemoveClick(it) }
        closeButton.setOnClickListener { onCloseClick(it) }
    }

    private fun onCancelClick(view: View) {
        // If context is null, the requireContext fallback throws IllegalStateException instead of
        // returning a string.
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            activity,
            context?.getString(R.string.do_you_order_cancel) ?: requireContext().getString(R.string.do_you_order_cancel),
            context?.getString(R.string.cancel) ?: requireContext().getString(R.string.cancel),
            context?.getString(R.string.no) ?: requireContext().getString(R.string.no)
        ) {
            // Only ACTION_TAPPED acts, and any other result just closes the prompt. Confirming
            // here runs removeOrder, which calls PelmelixHopper.cancelOrder for orders that are
            // not trailing buys.
            if (it == DialogResult.ACTION_TAPPED) {
                removeOrder()
            }
        }
    }

    private fun onRemoveClick(view: View) {
        val message = context?.getString(R.string.do_you_order_remove) ?: requireContext().getString(R.string.do_you_order_remove)
        val action = context?.getString(R.string.remove) ?: requireContext().getString(R.string.remove)
        val cancel = context?.getString(R.string.no) ?: requireContext().getString(R.string.no)
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            activity,
            message,
            action,
            cancel
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                // Confirming here runs cancelOrder, which calls deleteMultipleOrders for orders
                // that are not trailing buys.
                cancelOrder()
            }
        }
    }

    private fun onCloseClick(view: View) {
        // The request coroutines are not tied to this fragment, so a request already sent keeps
        // running after dismissal, and its callback relies on isAdded to skip its dialogs.
        dismiss()
    }

    /**
     * A null order or a missing or non-numeric id sends no request and shows no loader.
     */
    fun cancelOrder() {
        // The order is read when the request is sent, not when the sheet was bound, so a change to
        // the holder in between changes which order is sent.
        val order = HopperStateHolder.getInstance().order
        // For example, an id of "42" becomes 42, while "abc" gives null and the method returns
        // before any loader is shown.
        val orderId = order?.id?.toIntOrNull() ?: return

        LoaderManager.getInstance().showLoader(activity)
        // Trailing buy orders have their own cancel endpoint
        if (order?.orderType == "Trailing buy") {
            // The new scope on Dispatchers.IO belongs to no lifecycle, so the network call
            // outlives the sheet if the sheet is closed.
            CoroutineScope(Dispatchers.IO).launch {
                // If the session has no hopper, an empty string is sent as the hopper id.
                PelmelixHopper.cancelTsbOrder(
                    HopperSession.accessor.getInstance().hopper?.id ?: "",
                    orderId
                ) { result: String?, error: HopperAPIError? ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // The loader is dismissed before either branch, so it goes away even when
                        // the sheet is no longer added. The main-thread coroutine that wraps this
                        // is needed because the loader and the dialogs touch views.
                        LoaderManager.getInstance().dismissLoader()

                        if (error != null) {
                            // A null errMessage logs an empty string. The message only goes into
                            // the Crashlytics log that is attached to later reports, and no
                            // exception is recorded.
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                            // isAdded is false once the sheet has been dismissed or detached
                            // before the response arrives, and in that case no dialog is shown.
                            if (isAdded) AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                "There is an error with this request. The order may already be filled.",
                                context?.getString(R.string.close),
                                context?.getString(R.string.close) ?: requireContext().getString(R.string.close)
                            ) {}

                        } else if (isAdded) {
                            // The success prompt uses DialogType.ERROR and passes null as the
                            // second button label.
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                context?.getString(R.string.order_remove_success) ?: requireContext().getString(R.string.order_remove_success),
                                context?.getString(R.string.ok) ?: requireContext().getString(R.string.ok),
                                null
                            ) {
                                // Acknowledging success closes this order sheet as well.
                                dismiss()
                            }
                        }

                    }
                }
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                // The single order id is passed to deleteMultipleOrders.
                PelmelixHopper.deleteMultipleOrders(
                    HopperSession.accessor.getInstance().hopper?.id ?: "",
                    orderId
                ) { result: String?, error: HopperAPIError? ->
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()

                        if (error != null) {
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                            if (isAdded) AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                "There is an error with this request. The order may already be filled.",
                                context?.getString(R.string.close) ?: requireContext().getString(R.string.close),
                                context?.getString(R.string.close) ?: requireContext().getString(R.string.close)
                            ) {}

                        } else if (isAdded) {
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                context?.getString(R.string.order_remove_success) ?: requireContext().getString(R.string.order_remove_success),
                                context?.getString(R.string.ok) ?: requireContext().getString(R.string.ok),
                                null
                            ) {
                                dismiss()
                            }
                        }

                    }
                }
            }
        }
    }

    fun bindOrder() {
        val order = HopperStateHolder.getInstance().order

        // For example, "3" shows as "3.0" and "12.50" as "12.5", and a null value shows "0.0". A
        // string that is not numeric throws NumberFormatException while the view is being created.
        rateAmountText.text = "${(order?.rate ?: "0").toDouble()}"
        costAmountText.text = "${(order?.cost ?: "0").toDouble()}"
        amountText.text = "${(order?.amount ?: "0").toDouble()}"
        pairText.text = order?.pair ?: ""
        // Order dates must match this pattern exactly. Any other shape makes LocalDateTime.parse
        // throw DateTimeParseException.
        val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // A null date falls back to a fixed timestamp in the same pattern, so the parse always
        // gets a valid string.
        val dateString = order?.date ?: "2099-01-01 00:00:00"
        // The parsed string carries no zone, so atZone(UTC) decides which instant it means.
        val dateInUTC = LocalDateTime.parse(dateString, formatter).atZone(ZoneId.of("UTC"))
        // RelativeTime.formatTimeAgo takes a java.util.Date, so the value is converted through its
        // Instant.
        val finalDateMostRecent = Date.from(dateInUTC.toInstant())
        timeText.text = RelativeTime.formatTimeAgo(finalDateMostRecent)

        // The order-date value is always "-", whatever the order holds.
        orderDateValue.text = "-"
        triggerValue.text = order?.orderTrigger ?: ""
        // The match ignores case. For example, "Trailing buy" becomes "trailing buy", which
        // contains "buy" and gets the positive colour, while "Sell" or a null type gets the
        // negative colour.
        val orderTypeLowerCase = order?.orderType?.lowercase() ?: ""
        if (orderTypeLowerCase.contains("buy")) {
            // The colour is resolved from the application instance and not from the fragment's
            // context.
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
        } else {
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
        }

    }

    /**
     * Same request flow as cancelOrder, including the numeric-id check. The non-trailing
     * path calls cancelOrder instead of deleteMultipleOrders, and success shows
     * order_cancel_success.
     */
    fun removeOrder() {
        val order = HopperStateHolder.getInstance().order
        // This repeats the check in cancelOrder: a missing or non-numeric id sends nothing and
        // shows no loader.
        val orderId = order?.id?.toIntOrNull() ?: return

        LoaderManager.getInstance().showLoader(activity)
        // Trailing buy orders have their own cancel endpoint
        if (order?.orderType == "Trailing buy") {
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixHopper.cancelTsbOrder(
                    HopperSession.accessor.getInstance().hopper?.id ?: "",
                    orderId
                ) { result: String?, error: HopperAPIError? ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // The loader is dismissed first, as in cancelOrder, so it closes whether
                        // or not the sheet is still added.
                        LoaderManager.getInstance().dismissLoader()

                        if (error != null) {
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                            if (isAdded) AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                "There is an error with this request. The order may already be filled.",
                                context?.getString(R.string.close) ?: requireContext().getString(R.string.close),
                                context?.getString(R.string.close) ?: requireContext().getString(R.string.close)
                            ) {}

                        } else if (isAdded) {
                            // Unlike cancelOrder's success prompt, both button labels here are the
                            // ok string.
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                context?.getString(R.string.order_cancel_success) ?: requireContext().getString(R.string.order_cancel_success),
                                context?.getString(R.string.ok)  ?: requireContext().getString(R.string.ok),
                                context?.getString(R.string.ok)  ?: requireContext().getString(R.string.ok)
                            ) {
                                // Dismisses the sheet once the user acknowledges that the cancel
                                // succeeded.
                                dismiss()
                            }
                        }

                    }
                }
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                // For orders that are not trailing buys, this path uses the cancel endpoint with
                // the same hopper id and order id.
                PelmelixHopper.cancelOrder(
                    HopperSession.accessor.getInstance().hopper?.id ?: "",
                    orderId,
                ) { result: String?, error: HopperAPIError? ->
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()

                        if (error != null) {
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                            // The error text is a fixed English string, and only the button labels
                            // come from resources.
                            if (isAdded) AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                "There is an error with this request. The order may already be filled.",
                                context?.getString(R.string.close)  ?: requireContext().getString(R.string.close),
                                context?.getString(R.string.close)  ?: requireContext().getString(R.string.close)
                            ) {}

                        } else if (isAdded) {
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                activity,
                                context?.getString(R.string.order_cancel_success)  ?: requireContext().getString(R.string.order_cancel_success),
                                context?.getString(R.string.ok)  ?: requireContext().getString(R.string.ok),
                                context?.getString(R.string.ok)  ?: requireContext().getString(R.string.ok)
                            ) {
                                dismiss()
                            }
                        }

                    }
                }
            }
        }
    }
}
