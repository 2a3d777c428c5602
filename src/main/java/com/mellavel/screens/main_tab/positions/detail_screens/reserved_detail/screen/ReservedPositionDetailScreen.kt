/*
 * Shows one reserved position taken from the shared HopperStateHolder: its currency, amount, cost
 * and rate, plus a signed, coloured percent result against the pair's current sell price. onCreate
 * inflates the layout and then runs bindViews, bindData and setupClickListeners in that order,
 * because bindData reads the views and the position that bindViews loads. The move and release
 * flows follow the same path. A warning dialog asks for confirmation, the loader is shown and the
 * hopper call runs on the IO dispatcher. Its callback hops to Main to dismiss the loader and show
 * the outcome, and the screen finishes once the success dialog is handled.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.reserved_detail.screen

import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import alert.AlertDialogManager

import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.auth.LoaderManager
import dialog.DialogResult
import dialog.DialogType
import app.format.NumberFormatter
import app.model2.HopperStateHolder
import app.positions.ui.ReservedPositionSheet

import unnamed.PelmelixHopper
import unnamed.HopperReserved

import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReservedPositionDetailScreen : BaseActivity() {

    lateinit var actionButton: ConstraintLayout
    lateinit var backButton: ConstraintLayout
    lateinit var targetCurrency: TextView
    lateinit var amount: TextView
    lateinit var cost: TextView
    lateinit var price: TextView
    lateinit var result: TextView

    /**
     * Loaded once in bindViews and not refreshed later; if the holder has no reserved entry it
     * stays null, so the screen shows zeros, an empty currency and an empty pair key.
     */
    var reservedPosition: HopperReserved? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_reserved_position_screen_activity)
        // Must run before bindData: the lateinit views and reservedPosition are set here, and
        // reading a lateinit view earlier throws.
        bindViews()
        bindData()
        setupClickListeners()
    }

    fun bindViews() {
        actionButton =
            findViewById(R.id.reservedDetailActionButton)
        backButton =
            findViewById(R.id.reservedDetailScreenBackButton)
        targetCurrency =
            findViewById(R.id.reservedDetailScreenTargetCurrency)
        amount =
            findViewById(R.id.reservedDetailScreenAmountValueText)
        cost =
            findViewById(R.id.reservedDetailScreenCostValueText)
        price =
            findViewById(R.id.reservedDetailScreenPriceValueText)
        result =
            findViewById(R.id.reservedDetailScreenResultValueText)

        reservedPosition = HopperStateHolder.getInstance().reserved
    }

    fun bindData() {
        targetCurrency.text = reservedPosition?.currency

        amount.text = NumberFormatter
            .formatPlainDecimal((reservedPosition?.amount ?: "0").toDouble())

        cost.text = NumberFormatter
            .formatPlainDecimal((reservedPosition?.value ?: "0").toDouble())

        price.text = NumberFormatter
            .formatPlainDecimal((reservedPosition?.rate ?: "0").toDouble())

        updateResult()
    }

    // Percent change between the reserved rate and the current sell price of the pair.
    fun updateResult() {
        // The reserved rate is the first argument and the live sell price for the pair is the
        // second; without a position both fall back, to 0.0 and to an empty pair string.
        val result = MarketUtils.instance.percentChange(
            (reservedPosition?.rate ?: "0").toDouble(),
            TickerStore.getInstance()
                .getPrice("sell", reservedPosition?.pair ?: "")
        )

        // Zero counts as positive, so 0.0 reads "+0.0 %" in the positive colour. A negative value
        // such as -2.5 needs no added sign and reads "-2.5 %". The Double is printed as is, with
        // no rounding here.
        if (result >= 0.0) {
            this.result.text = "+$result %"
            this.result.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    R.color.positive_color
                )
            )
        } else {
            this.result.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    R.color.negative_color
                )
            )
            this.result.text = "$result %"
        }
    }

    fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }
        actionButton.setOnClickListener {
            // Each tap builds a new sheet with this activity passed in and attaches it under a
            // fixed tag.
            val sheet = ReservedPositionSheet(this)
            sheet.show(
                supportFragmentManager,
                "reservedDialogFragment"
            )
        }
    }

    fun showMoveConfirmation() {

        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            getString(R.string.do_you_move_reserved),
            getString(R.string.move),
            getString(R.string.cancel)
        ) { result ->
            if (result == DialogResult.ACTION_TAPPED) {
                // A null position or an id that is not an integer, such as "12a", ends the
                // callback here, before the loader is shown, so nothing is left spinning.
                val reservedId = reservedPosition?.id?.toIntOrNull() ?: return@show

                LoaderManager.getInstance()
                    .showLoader(this)

                CoroutineScope(Dispatchers.IO).launch {

                    // The hopper id falls back to an empty string when the session has no hopper.
                    // The success flag is not read; the outcome is decided only by whether error
                    // is null.
                    PelmelixHopper.moveReservedPositionToOpen(
                        HopperSession.accessor.getInstance().hopper?.id ?: "",
                        reservedId
                    ) { success, error ->

                        CoroutineScope(Dispatchers.Main).launch {

                            // The loader is dismissed on the Main dispatcher before either outcome
                            // dialog, so it never stays over an error or success message.
                            LoaderManager.getInstance()
                                .dismissLoader()

                            if (error != null) {
                                FirebaseCrashlytics.getInstance()
                                    .log(error.errMessage ?: "")

                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    this@ReservedPositionDetailScreen,
                                    error.errMessage ?:"",
                                    getString(R.string.close),
                                    getString(R.string.close)
                                ) { }
                            } else {
                                // Only this dialog's handler calls finish; after an error the
                                // screen stays open and the user can try again.
                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    this@ReservedPositionDetailScreen,
                                    getString(R.string.reserved_move_success),
                                    getString(R.string.close),
                                    getString(R.string.close)
                                ) {
                                    finish()
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as showMoveConfirmation but calls releaseReservedPosition. The prompt and button
     * texts here are literal strings, not string resources.
     */
    fun showReleaseConfirmation() {
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            "Do you want to release your reserved position?",
            "Release",
            "Cancel"
        ) { result ->
            if (result == DialogResult.ACTION_TAPPED) {
                // Same guard as the move flow: an id that is missing or not an integer silently
                // skips the request.
                val reservedId = reservedPosition?.id?.toIntOrNull() ?: return@show
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    PelmelixHopper.releaseReservedPosition(
                        HopperSession.accessor.getInstance().hopper?.id ?: "",
                        reservedId
                    ) { success, error ->

                        CoroutineScope(Dispatchers.Main).launch {
                            LoaderManager.getInstance().dismissLoader()

                            if (error != null) {
                                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    this@ReservedPositionDetailScreen,
                                    error.errMessage ?:"",
                                    getString(R.string.close),
                                    getString(R.string.close)
                                ) { }
                            } else {
                                // Tapping through this success dialog closes the screen; the error
                                // branch above leaves it open.
                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    this@ReservedPositionDetailScreen,
                                    getString(R.string.reserved_release_success),
                                    getString(R.string.ok),
                                    getString(R.string.ok)
                                ) {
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
