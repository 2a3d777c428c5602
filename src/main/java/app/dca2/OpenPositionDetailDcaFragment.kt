/*
 * Shows the DCA settings and state of one open position and lets the user refresh, activate, reset
 * or block DCA for that position or for its whole currency. On creation the fragment binds its
 * views, seeds tokenPosition from the shared HopperStateHolder, and fetches the position through
 * PelmelixHopper on an IO coroutine. The fetch result arrives in PositionResultCallback, which
 * stores the position in the fragment and in the state holder and redraws every label through
 * updateDcaDetails and updateStatusColors. Each button sends one PelmelixHopper request with a
 * small callback class that hides the loader and shows a toast, and on success refetches the
 * position so the screen follows the server state.
 */
package app.dca2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.analytics.HopperSession
import app.auth.LoaderManager
import app.model2.HopperStateHolder

import com.mellavel.BaseApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper
import unnamed.HopperPosition
import alert.AlertDialogManager
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogResult
import dialog.DialogType

/**
 * Fragment holding the DCA detail screen; its nested callback classes keep a reference to it and
 * write results back into its fields and views.
 */
class OpenPositionDetailDcaFragment : Fragment() {

    /**
     * Inflated in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException, and every view field below is looked up from it.
     */
    lateinit var rootView: View
    private lateinit var dcaStatusText: TextView
    private lateinit var dcaBlockedText: TextView
    private lateinit var targetRateText: TextView
    private lateinit var currentAverageRateText: TextView
    private lateinit var latestAverageRateText: TextView
    private lateinit var currentProfitLossText: TextView
    private lateinit var dcaCountText: TextView
    private lateinit var createDcaButton: CardView
    private lateinit var resetDcaForPositionButton: ConstraintLayout
    private lateinit var blockDcaForPositionButton: ConstraintLayout
    private lateinit var resetDcaForTokenButton: ConstraintLayout
    private lateinit var blockDcaForTokenButton: ConstraintLayout
    private lateinit var resetDcaForTokenText: TextView
    private lateinit var blockDcaForTokenText: TextView
    private lateinit var blockDcaForPositionText: TextView
    private lateinit var refreshButton: ConstraintLayout

    /**
     * Read-only labels for the DCA configuration, all filled by updateDcaDetails or
     * updateStatusColors.
     */
    private lateinit var automaticDcaText: TextView
    private lateinit var dcaOrderTypeText: TextView
    private lateinit var buyImmText: TextView
    private lateinit var dcaPercentageText: TextView
    private lateinit var dcaAfterTimeText: TextView
    private lateinit var dcaSizeText: TextView
    private lateinit var dcaMaxRetText: TextView
    private lateinit var dcaModeText: TextView

    /**
     * Position whose values are displayed; stays null until the first successful fetch, so every
     * label falls back to "-" or to its default branch until then.
     */
    var position: HopperPosition? = null
    /**
     * Position that supplies the id and currency sent with every request and the currency put into
     * the token button texts; seeded from HopperStateHolder and replaced by each fetched result.
     */
    var tokenPosition: HopperPosition? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters: views and tokenPosition must be set before loadPosition reads the id, and
     * before its callback writes into the views.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = layoutInflater.inflate(com.mellavel.R.layout.fragment_open_position_detail_d_c_a, viewGroup, false)
        findAndBindViews()
        // Starts the first fetch immediately, so the screen shows the loader until
        // PositionResultCallback answers.
        loadPosition()
        bindClickHandlers()

        return rootView
    }

    /**
     * Assigns every lateinit view field; a missing id in the layout would leave a null in a
     * non-null field and fail on first use.
     */
    private fun findAndBindViews() {
        dcaStatusText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCAStatusValue)
        dcaBlockedText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCABlockedValue)
        targetRateText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCATargetRateValue)
        currentAverageRateText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCACurrentAverageRateValue)
        latestAverageRateText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCALatestAverageRateValue)
        currentProfitLossText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCACurrentProfitLossValue)
        dcaCountText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCACountValue)
        createDcaButton = rootView.findViewById(com.mellavel.R.id.openDetailScreenCreateDcaButton)
        resetDcaForPositionButton = rootView.findViewById(com.mellavel.R.id.openDetailScreenResetDcaConstraintLayout)
        blockDcaForPositionButton = rootView.findViewById(com.mellavel.R.id.openDetailScreenBlockDCAForPositionConstraintLayout)
        resetDcaForTokenButton = rootView.findViewById(com.mellavel.R.id.openDetailScreenResetDcaForTokenConstraintLayout)
        blockDcaForTokenButton = rootView.findViewById(com.mellavel.R.id.openDetailScreenBlockDCAForTokenConstraintLayout)
        resetDcaForTokenText = rootView.findViewById(com.mellavel.R.id.openDetailScreenResetDcaForTokenText)
        blockDcaForTokenText = rootView.findViewById(com.mellavel.R.id.openDetailScreenBlockDCAForTokenText)
        blockDcaForPositionText = rootView.findViewById(com.mellavel.R.id.openDetailScreenBlockDCAForPositionText)

        automaticDcaText = rootView.findViewById(com.mellavel.R.id.openDetailScreenAutomaticDCAValue)
        dcaOrderTypeText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDcaOrderTypeValue)
        buyImmText = rootView.findViewById(com.mellavel.R.id.openDetailScreenBuyImmValue)
        dcaPercentageText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCAPercentageValue)
        dcaAfterTimeText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCAAfterTimeValue)
        dcaSizeText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCASizeValue)
        dcaMaxRetText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCAMaxRetValue)
        dcaModeText = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCAModeValue)
        refreshButton = rootView.findViewById(com.mellavel.R.id.openDetailScreenDCARefreshButton)
        // Takes the position already held in the shared state holder so loadPosition knows which
        // id to request before any fetch has run.
        tokenPosition = HopperStateHolder.getInstance().position
    }

    /**
     * Maps the relative time value stored on a position to the label shown for "DCA after time",
     * e.g. "-1 day" becomes "After 1 day".
     */
    var dcaTimeLabels: MutableMap<String, String> = mutableMapOf(
        "-5 minutes" to "After 5 minutes",
        "-15 minutes" to "After 15 minutes",
        "-30 minutes" to "After 30 minutes",
        "-45 minutes" to "After 45 minutes",
        "-1 hour" to "After 1 hour",
        "-2 hours" to "After 2 hours",
        "-3 hours" to "After 3 hours",
        "-4 hours" to "After 4 hours",
        "-5 hours" to "After 5 hours",
        "-6 hours" to "After 6 hours",
        "-8 hours" to "After 8 hours",
        "-10 hours" to "After 10 hours",
        "-12 hours" to "After 12 hours",
        "-15 hours" to "After 15 hours",
        "-18 hours" to "After 18 hours",
        "-20 hours" to "After 20 hours",
        "-1 day" to "After 1 day",
        "-36 hours" to "After 36 hours",
        "-2 days" to "After 2 days",
        "-3 days" to "After 3 days",
        "-4 days" to "After 4 days",
        "-5 days" to "After 5 days",
        "-6 days" to "After 6 days",
        "-7 days" to "After 7 days",
        "-8 days" to "After 8 days",
        "-9 days" to "After 9 days",
        "-10 days" to "After 10 days",
        "-11 days" to "After 11 days",
        "-12 days" to "After 12 days",
        "-13 days" to "After 13 days",
        "-14 days" to "After 14 days",
        "-21 days" to "After 21 days",
        "-28 days" to "After 28 days",
        "-1 month" to "After 1 month",
        "-2 months" to "After 2 months",
        "-3 months" to "After 3 months",
        "-4 months" to "After 4 months",
        "-5 months" to "After 5 months"
    )

    /**
     * Copies each DCA value of position into its label, using "-" when the position or the value
     * is null, then sets the button texts and finishes with updateStatusColors.
     */
    fun updateDcaDetails() {
        dcaCountText.text = position?.getDcaCount() ?: "-"
        dcaPercentageText.text = position?.getDcaPercentage() ?: "-"
        latestAverageRateText.text = position?.getDcaLatestAverageRate() ?: "-"
        dcaMaxRetText.text = position?.getDcaMax() ?: "-"
        // When position is null the key is "-", which has no entry, and a value not listed in
        // dcaTimeLabels likewise yields null, so the label then shows empty text.
        dcaAfterTimeText.text = dcaTimeLabels[position?.getDcaTime() ?: "-"]

        val dcaOrderType = position?.getDcaOrderType() ?: "-"
        // Capitalises only the first letter, e.g. "limit" becomes "Limit"; the "-" fallback is
        // unchanged.
        dcaOrderTypeText.text = dcaOrderType.replaceFirstChar { it.titlecase() }

        val size = position?.getDcaSize() ?: "-"
        dcaSizeText.text = size.replaceFirstChar { it.titlecase() }

        targetRateText.text = position?.getDcaCurrentTargetRate() ?: "-"
        currentAverageRateText.text = position?.getDcaCurrentAverageRate() ?: "-"
        // Appends a percent sign to a present value, e.g. "3.2" becomes "3.2%", while a null value
        // shows "-" without one.
        currentProfitLossText.text = position?.getDcaCurrentProfitLoss()?.let { "$it%" } ?: "-"
        dcaPercentageText.text = position?.getDcaPercentage() ?: "-"

        // The lowercased mode is matched by substring, so any value containing "individual"
        // selects the single-position text and anything else, including a null position, selects
        // the all-positions-of-currency text.
        val dcaMode = position?.getDcaMode()?.lowercase() ?: ""
        if (dcaMode.contains("individual"))
            dcaModeText.text = requireContext().getString(com.mellavel.R.string.individual_position)
        else dcaModeText.text = requireContext().getString(com.mellavel.R.string.all_positions_of_currency)

        // Only the exact string "1" counts as enabled; a null position compares as false through
        // Kotlin's nullable equals and shows disabled.
        if(position?.getDcaStrategy().equals("1")) buyImmText.text = requireContext().getString(
            com.mellavel.R.string.enabled)
        else buyImmText.text = requireContext().getString(com.mellavel.R.string.disabled)

        // DCA is shown as blocked when either the position lock or the currency lock is the string
        // "true"; both must be something else for the not-blocked text and positive colour.
        if (position?.getDcaPositionLock().equals("true") || position?.getDcaCoinLock()
                .equals("true")
        ) {
            dcaBlockedText.text = requireContext().getString(
                com.mellavel.R.string.blocked
            )
            dcaBlockedText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.negative_color
                )
            )
        } else {
            dcaBlockedText.text = requireContext().getString(
                com.mellavel.R.string.not_blocked
            )
            dcaBlockedText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.positive_color
                )
            )
        }

        // The position button offers the opposite of the current lock state, matching
        // blockPosition, which sends the inverted flag.
        val blockPositionText: String =
            if (position?.getDcaPositionLock().equals("true")) {
                requireContext().getString(
                    com.mellavel.R.string.unblock_dca_for_pos
                )
            } else {
                requireContext().getString(
                    com.mellavel.R.string.block_dca_for_pos
                )
            }
        // Same toggle for the currency lock; the "#" placeholder in the chosen string is replaced
        // by the currency of tokenPosition, or removed when it is null.
        val blockTokenText: String =
            if (position?.getDcaCoinLock().equals("true")) {
                requireContext().getString(
                    com.mellavel.R.string.unblock_dca_for_token
                )
            } else {
                requireContext().getString(
                    com.mellavel.R.string.block_dca_for_token
                )
            }.replace("#", tokenPosition?.getCurrency() ?: "")
        // Reset text uses the same "#" substitution with the tokenPosition currency.
        val resetTokenText = requireContext().getString(
            com.mellavel.R.string.reset_dca_for_token
        ).replace("#", tokenPosition?.getCurrency() ?: "")

        resetDcaForTokenText.text = resetTokenText
        blockDcaForTokenText.text = blockTokenText
        blockDcaForPositionText.text = blockPositionText
        // Status and colour labels are kept in a separate method but always refreshed as part of
        // this update.
        updateStatusColors()
    }

    /**
     * Sets the DCA status, automatic DCA and profit/loss colours from the position's string flags.
     */
    fun updateStatusColors() {
        // Only the exact string "0" means not activated; any other value, and a null position,
        // shows activated in the positive colour.
        if (position?.getDcaEnabled().equals("0")) {
            dcaStatusText.text = requireContext().getString(
                com.mellavel.R.string.not_activated
            )
            dcaStatusText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.negative_color
                )
            )
        } else {
            dcaStatusText.text = requireContext().getString(
                com.mellavel.R.string.activated
            )
            dcaStatusText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.positive_color
                )
            )
        }

        // Same rule for automatic DCA: "0" is not activated, everything else activated.
        if (position?.getAutoDca().equals("0")) {
            automaticDcaText.text = requireContext().getString(
                com.mellavel.R.string.not_activated
            )
            automaticDcaText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.negative_color
                )
            )
        }else {
            automaticDcaText.text = requireContext().getString(
                com.mellavel.R.string.activated
            )
            automaticDcaText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.positive_color
                )
            )
        }

        // Parses the profit/loss string as a float; values at or below zero get the negative
        // colour, e.g. "-2.5" and "0", while "0.1" gets the positive colour. A null value leaves
        // the colour unchanged.
        position?.getDcaCurrentProfitLoss()?.toFloat()?.let {
            if (it <= 0) {
                currentProfitLossText.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.getInstance(),
                        com.mellavel.R.color.negative_color
                    )
                )
            }
            else currentProfitLossText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.getInstance(),
                    com.mellavel.R.color.positive_color
                )
            )
        }
    }

    /**
     * Receives the single-position fetch and pushes the result into the fragment. A result that
     * arrives after the fragment is detached only hides the loader.
     */
    private class PositionResultCallback(private val fragment: OpenPositionDetailDcaFragment) :
        OpenPositionResultListener {

        /**
         * openPosition and error are only read on success; the error text is never shown, the
         * failure toast uses a fixed string.
         */
        override fun onOpenPositionsResult(
            openPosition: HopperPosition?,
            success: Boolean,
            error: String?
        ) {
            // The loader is hidden before the attachment check, so it is dismissed even when the
            // fragment has already left its activity.
            LoaderManager.getInstance().hideLoader()
            // Stops here when detached because requireContext in the toast and in updateDcaDetails
            // would throw.
            if (!fragment.isAdded) return
            if (!success) {
                Toast.makeText(
                    fragment.requireContext(),
                    com.mellavel.R.string.loading_dca_position_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // Both fields take the same fetched object, so later requests use the freshly loaded
            // id and currency.
            fragment.tokenPosition = openPosition
            fragment.position = openPosition
            // Publishes the result to the shared state holder, where findAndBindViews reads it the
            // next time this screen is created.
            HopperStateHolder.getInstance().position = openPosition
            fragment.updateDcaDetails()
        }
    }

    /**
     * Handles the reply to the position lock toggle; the same success and failure strings are used
     * whether the request locked or unlocked.
     */
    private class DcaPositionResultListener(private val fragment: OpenPositionDetailDcaFragment) :
        SuccessCallback {

        /**
         * loaded is the success flag; the error argument is not used.
         */
        override fun onSuccessResult(loaded: Boolean, error: String?) {
            LoaderManager.getInstance().hideLoader()
            if (!fragment.isAdded) return
            if (!loaded) {
                Toast.makeText(
                    fragment.requireContext(),
                    com.mellavel.R.string.dca_block_position_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            Toast.makeText(
                fragment.requireContext(),
                com.mellavel.R.string.dca_block_position_success,
                Toast.LENGTH_LONG
            ).show()

            // Refetches so the lock label and button text reflect the new server state instead of
            // a local guess.
            fragment.loadPosition()
        }
    }

    /**
     * Handles the reply to the currency lock toggle with the same hide, check, toast and reload
     * steps.
     */
    private class DcaTokenLockListener(private val fragment: OpenPositionDetailDcaFragment) :
        SuccessCallback {

        override fun onSuccessResult(loaded: Boolean, error: String?) {
            LoaderManager.getInstance().hideLoader()
            if (!fragment.isAdded) return
            if (!loaded) {
                Toast.makeText(
                    fragment.requireContext(),
                    com.mellavel.R.string.dca_block_coin_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            Toast.makeText(
                fragment.requireContext(),
                fragment.requireContext().getString(
                    com.mellavel.R.string.dca_block_coin_success
                ),
                Toast.LENGTH_LONG
            ).show()
            // Reload updates the coin lock flag, which drives both the blocked label and the token
            // button text.
            fragment.loadPosition()
        }
    }

    /**
     * Handles the reply to activating DCA for the position; success triggers a reload so the
     * status label can switch to activated.
     */
    private class OpenDcaSuccessListener(private val fragment: OpenPositionDetailDcaFragment) :
        SuccessCallback {

        override fun onSuccessResult(loaded: Boolean, error: String?) {
            LoaderManager.getInstance().hideLoader()
            if (!fragment.isAdded) return
            if (!loaded) {
                Toast.makeText(
                    fragment.requireContext(),
                    com.mellavel.R.string.dca_open_position_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            Toast.makeText(
                fragment.requireContext(),
                com.mellavel.R.string.dca_open_position_success,
                Toast.LENGTH_LONG
            ).show()
            fragment.loadPosition()
        }
    }


    /**
     * Handles the reply to resetting DCA for the whole currency; success reloads the position.
     */
    private class DcaTokenResetCallback(private val fragment: OpenPositionDetailDcaFragment) :
        SuccessCallback {

        override fun onSuccessResult(loaded: Boolean, error: String?) {
            LoaderManager.getInstance().hideLoader()
            if (!fragment.isAdded) return
            if (!loaded) {
                Toast.makeText(
                    fragment.requireContext(),
                    com.mellavel.R.string.dca_reset_coin_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            Toast.makeText(
                fragment.requireContext(),
                com.mellavel.R.string.dca_reset_coin_success,
                Toast.LENGTH_LONG
            ).show()
            fragment.loadPosition()
        }
    }

    /**
     * Handles the reply to resetting DCA for this position; success reloads the position.
     */
    private class PositionResetCallback(private val fragment: OpenPositionDetailDcaFragment) :
        SuccessCallback {

        override fun onSuccessResult(loaded: Boolean, error: String?) {
            LoaderManager.getInstance().hideLoader()
            if (!fragment.isAdded) return
            if (!loaded) {
                Toast.makeText(
                    fragment.requireContext(),
                    com.mellavel.R.string.dca_reset_position_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            Toast.makeText(
                fragment.requireContext(),
                com.mellavel.R.string.dca_reset_position_success,
                Toast.LENGTH_LONG
            ).show()
            fragment.loadPosition()
        }
    }

    /**
     * Shows the loader on the calling thread, which needs an attached fragment, then requests the
     * position on a new IO coroutine; PositionResultCallback hides the loader and applies the
     * result.
     */
    fun loadPosition() {
        LoaderManager.getInstance().showLoader(requireContext())

        CoroutineScope(Dispatchers.IO).launch {
            // Falls back to an empty hopper id when the session holds no hopper.
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            // Falls back to "0" when no token position is known, so the request then asks for
            // position 0.
            val positionId = tokenPosition?.id ?: "0"

            PelmelixHopper.getOnePosition(
                hopperId = hopperId,
                positionId = positionId.toInt(),
                callback = PositionResultCallback(this@OpenPositionDetailDcaFragment)
            )
        }
    }

    /**
     * Each button maps to one request method; refresh only refetches.
     */
    fun bindClickHandlers() {
        refreshButton.setOnClickListener { loadPosition() }
        blockDcaForPositionButton.setOnClickListener { blockPosition () }
        resetDcaForPositionButton.setOnClickListener { resetPositionDca () }
        blockDcaForTokenButton.setOnClickListener { blockCoin () }
        resetDcaForTokenButton.setOnClickListener { resetCoinDca () }
        createDcaButton.setOnClickListener { activateDca () }
    }

    /**
     * Sends a reset for the position id taken from tokenPosition, with the same empty and "0"
     * fallbacks as loadPosition; no loader is shown here.
     */
    fun resetPositionDca() {
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            val positionId = tokenPosition?.id ?: "0"
            PelmelixHopper.dcaResetOnePosition(
                hopperId = hopperId,
                positionId = positionId.toInt(),
                callback = PositionResetCallback(this@OpenPositionDetailDcaFragment)
            )
        }
    }

    /**
     * Toggles the position lock: the flag sent is the inverse of whether getDcaPositionLock is
     * "true", so a locked position is unlocked and anything else, including a null position, is
     * locked.
     */
    fun blockPosition() {
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            val positionId = tokenPosition?.id ?: "0"
            PelmelixHopper.dcaBlockOnePosition(
                hopperId = hopperId,
                positionId = positionId.toInt(),
                lock = !position?.getDcaPositionLock().equals("true"),
                callback = DcaPositionResultListener(this@OpenPositionDetailDcaFragment)
            )
        }
    }

    /**
     * Toggles the lock for the whole currency of tokenPosition, inverting getDcaCoinLock the same
     * way; an empty currency is sent when tokenPosition is null.
     */
    fun blockCoin() {
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            val currency = tokenPosition?.currency ?: ""
            PelmelixHopper.dcaBlockCoin(
                hopperId = hopperId,
                currency = currency,
                lock = !position?.getDcaCoinLock().equals("true"),
                callback = DcaTokenLockListener(this@OpenPositionDetailDcaFragment)
            )
        }
    }

    /**
     * Resets DCA for every position of the tokenPosition currency rather than for one position id.
     */
    fun resetCoinDca() {
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            val currency = tokenPosition?.currency ?: ""
            PelmelixHopper.dcaResetCoin(
                hopperId = hopperId,
                currency = currency,
                callback = DcaTokenResetCallback(this@OpenPositionDetailDcaFragment)
            )
        }
    }

    /**
     * Always sends active = true, so this button only switches DCA on; there is no matching off
     * request here.
     */
    fun activateDca() {
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            val positionId = tokenPosition?.id ?: "0"
            // Success leads to a reload that reads getDcaEnabled again for the status label.
            PelmelixHopper.dcaOnePosition(
                hopperId = hopperId,
                positionId = positionId.toInt(),
                active = true,
                callback = OpenDcaSuccessListener(this@OpenPositionDetailDcaFragment)
            )
        }
    }

        /**
         * no op for dialog callback
         */
        private object NoOpOpenDcaDialogCallback {
            /**
             * onDismiss here does nothing with the dialog result.
             */
            fun onDismiss(result: DialogResult) {
                // no op for open DCA
            }
        }

        /**
         * no op for dialog callback
         */
        private object NoOpDialogCallback {
            fun onDismiss(result: DialogResult) {
                // no op
            }
        }

        /**
         * no op for dialog callback
         */
        private object NoOpTokenDialogCallback {
            fun onDismiss(result: DialogResult) {
                // no op
            }
        }

        /**
         * Callback for closing DCA dialog
         */
        private class CloseDcaDialogCallback(private val fragment: OpenPositionDetailDcaFragment) {
            /**
             * Ignores the dialog result and refetches the position through the companion, which
             * shows the loader and needs the fragment attached.
             */
            fun onDismiss(result: DialogResult) {
                reloadPosition(fragment)
            }
        }

    /**
     * Forwarding helpers so nested classes and other callers can trigger a reload or a redraw on a
     * given fragment instance.
     */
    companion object {
        fun reloadPosition(fragment: OpenPositionDetailDcaFragment) = fragment.loadPosition()
        fun refreshDcaDetails(fragment: OpenPositionDetailDcaFragment) = fragment.updateDcaDetails()
    }
}
