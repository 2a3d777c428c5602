/*
 * Shows a bottom sheet with the details of the reserved position held in HopperStateHolder and
 * lets the user move it into open positions or release it. onCreateView inflates the layout, then
 * looks up the views, attaches click handlers and fills the fields, in that order, because the
 * later steps read lateinit fields set by bindViews. The move and release icons each open a
 * confirmation alert, and only its action button starts the matching request. Each request runs a
 * PelmelixHopper call on an IO coroutine with a loader shown, then switches to the main thread to
 * hide the loader and report the outcome.
 */
package app.reserved

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import alert.AlertDialogManager
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.auth.LoaderManager
import dialog.DialogResult
import dialog.DialogType
import app.format.NumberFormatter as CurrencyFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

/**
 * Handles reserved position detail dialog functionality.
 */

class ReservedDetailDialog: BottomSheetDialogFragment() {

    /**
     * View references filled by bindViews; reading any of them before onCreateView has run throws,
     * since they are lateinit.
     */
    lateinit var rootView: View
    lateinit var pairCardView: CardView
    lateinit var pairText: TextView
    lateinit var amountText: TextView
    lateinit var valueAmountText: TextView
    lateinit var rateAmountText: TextView
    lateinit var timeText: TextView
    lateinit var moveImage: ImageView
    lateinit var releaseImage: ImageView
    lateinit var closeButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so the bottom sheet theme
        // takes effect.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_reserved_detail_dialog, container, false)
        bindViews()
        bindClickListeners()
        bindReservedData()
        return rootView
    }

    // Bind views from the fragment xml
    fun bindViews() {
        pairCardView = rootView.findViewById(R.id.reservedDialogOverviewPairCardView)
        pairText = rootView.findViewById(R.id.reservedDialogDetailCurrencyPairText)
        amountText = rootView.findViewById(R.id.reservedDialogDetailAmountText)
        valueAmountText = rootView.findViewById(R.id.reservedDialogDetailValuePercentageText)
        rateAmountText = rootView.findViewById(R.id.reservedDialogDetailRatePercentageText)
        timeText = rootView.findViewById(R.id.reservedDialogDateAdded)
        moveImage = rootView.findViewById(R.id.reservedDetailMoveToPositionsImage)
        releaseImage = rootView.findViewById(R.id.reservedDetailReleaseImage)
        closeButton = rootView.findViewById(R.id.reservedDetailBottomCloseButton)
    }

    // Bind reserved order listeners to their respective views
    fun bindClickListeners() {
        moveImage.setOnClickListener { onMoveClick(it) }
        releaseImage.setOnClickListener { onReleaseClick(it) }
        closeButton.setOnClickListener { onCloseClick(it) }
    }

    /**
     * Asks for confirmation first; only DialogResult.ACTION_TAPPED calls moveReservedPosition, and
     * every other result does nothing.
     */
    private fun onMoveClick(view: View) {
        AlertDialogManager.getInstance().show(
            type = DialogType.WARNING,
            context = activity,
            title = requireContext().getString(R.string.do_you_move_reserved),
            buttonText = requireContext().getString(R.string.move),
            cancelText = requireContext().getString(R.string.cancel)
        ) { result ->
            when (result) {
                DialogResult.ACTION_TAPPED -> { moveReservedPosition() }
                else -> { }
            }
        }
    }

    /**
     * Same confirmation flow as onMoveClick, but the action button leads to
     * releaseReservedPosition.
     */
    private fun onReleaseClick(view: View) {
        AlertDialogManager.getInstance().show(
            type = DialogType.WARNING,
            context = activity,
            title = requireContext().getString(R.string.do_you_release_reserved),
            buttonText = requireContext().getString(R.string.release),
            cancelText = requireContext().getString(R.string.cancel)
        ) { result ->
            when (result) {
                DialogResult.ACTION_TAPPED -> { releaseReservedPosition() }
                else -> { }
            }
        }
    }

    private fun onCloseClick(view: View) {
        this.dismiss()
    }

    // Bind reserved data from hopper state to the xml
    fun bindReservedData() {
        // Reads the reserved position once from the shared holder; when it is null, the pair falls
        // back to empty and the numbers fall back to zero.
        val reserved = HopperStateHolder.instance.reserved
        val buyTime = reserved?.buyTime
        if (buyTime != null) {
            // buyTime is treated as seconds and scaled to the milliseconds Date expects, so a
            // buyTime of 90 becomes Date(90000).
            timeText.text = RelativeTime.formatDate(Date(buyTime.toLong() * 1000))
        } else {
            // Without a buyTime, the sell time is scaled the same way, and with neither the date
            // falls back to 0 milliseconds.
            timeText.text = RelativeTime.formatDate(Date(reserved?.sellTime?.toLong()?.times(1000) ?: 0))
        }
        pairText.text = reserved?.pair ?: ""
        rateAmountText.text = CurrencyFormatter.formatPlainDecimal((reserved?.rate ?: "0").toDouble())
        // Unlike the rate, value and amount go through Double.toString, so a value of "12" shows
        // as 12.0.
        valueAmountText.text = (reserved?.value ?: "0").toDouble().toString();
        amountText.text = (reserved?.amount ?: "0").toDouble().toString();
        val openRate = (reserved?.rate ?: "0").toDouble()
        // Looks up the last ticker price by pair; a missing ticker map, pair or price yields 0.0.
        val currentPrice: Double = TickerStore.getInstance().tickers?.get(reserved?.pair ?: "")?.last?.toDouble() ?: 0.0
        val profit = MarketUtils.percentChange(openRate, currentPrice);
        // Only the sign of percentChange picks the card color, and a result of exactly zero counts
        // as positive.
        if (profit >= 0) {
            this.pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
        } else {
            pairCardView.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
        }
    }

    // Move reserved position in to open positions
    fun moveReservedPosition() {
        val reserved = HopperStateHolder.instance.reserved
        // Returning here, before showLoader, means no loader is left on screen without a matching
        // dismissLoader.
        val reservedId = reserved?.id?.toIntOrNull() ?: return
        LoaderManager.getInstance().showLoader(activity)
        // The request starts on an IO coroutine, and its callback hops to a Main coroutine because
        // the loader and alerts touch views.
        CoroutineScope(Dispatchers.IO).launch {
            // A missing or non-numeric reserved id sends nothing; the function returned above.
            PelmelixHopper.moveReservedPositionToOpen(HopperSession.accessor.getInstance().hopper?.id ?: "", reservedId) { data, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The loader is dismissed first in both outcomes, pairing with showLoader
                    // above.
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        // A failure is logged to Crashlytics with the server message, then shown
                        // as an error alert whose only action is to close it.
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        AlertDialogManager.getInstance().show(
                            type = DialogType.ERROR,
                            context = activity,
                            title = error.errMessage ?: "",
                            buttonText = requireContext().getString(R.string.close),
                            cancelText = requireContext().getString(R.string.close)
                        ) { }
                    } else {
                        AlertDialogManager.getInstance().show(
                            type = DialogType.ERROR,
                            context = activity,
                            title = requireContext().getString(R.string.reserved_move_success),
                            buttonText = requireContext().getString(R.string.ok),
                            cancelText = requireContext().getString(R.string.ok)
                        ) {
                            // The sheet closes only after the user dismisses the success alert, so
                            // the details stay open until then.
                            this@ReservedDetailDialog.dismiss()
                        }
                    }
                }
            }
        }
    }

    // Release reserved position
    fun releaseReservedPosition() {
        val reserved = HopperStateHolder.instance.reserved
        // As in moveReservedPosition, a missing or non-numeric id returns before any loader or
        // request.
        val reservedId = reserved?.id?.toIntOrNull() ?: return
        LoaderManager.getInstance().showLoader(activity)
        CoroutineScope(Dispatchers.IO).launch {
            // Runs the release request with the same IO-to-Main callback pattern as the move.
            PelmelixHopper.releaseReservedPosition(HopperSession.accessor.getInstance().hopper?.id ?: "", reservedId) { data, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        // Unlike the move path, a release failure goes to Logcat through Log.e
                        // rather than Crashlytics before the alert.
                        Log.e("ERROR : ", error.toString())
                        AlertDialogManager.getInstance().show(
                            type = DialogType.ERROR,
                            context = activity,
                            title = error.errMessage ?: "",
                            buttonText = requireContext().getString(R.string.close),
                            cancelText = requireContext().getString(R.string.close)
                        ) { }
                    } else {
                        AlertDialogManager.getInstance().show(
                            type = DialogType.ERROR,
                            context = activity,
                            title = requireContext().getString(R.string.reserved_release_success),
                            buttonText = requireContext().getString(R.string.ok),
                            cancelText = requireContext().getString(R.string.ok)
                        ) {
                            // As in the move path, the sheet closes only from the success alert's
                            // callback, after the user acknowledges it.
                            this@ReservedDetailDialog.dismiss()
                        }
                    }
                }
            }
        }
    }
}
