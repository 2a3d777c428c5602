/*
 * Bottom sheet that offers actions on an open position and forwards each tap to an
 * OpenPositionOptionsListener. onCreateView inflates the layout, looks up its views, then sets the
 * hold label, the sell and split enabled states and the click handlers from the current position
 * in HopperStateHolder. onStart then hides rows according to the bot type of the hopper in
 * HopperSession. Every view field is lateinit, so bindViews must run before any other method
 * touches them.
 */
package app.positionoptions

import positionoptions.OpenPositionOptionsListener
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import app.analytics.HopperSession
import app.model2.HopperStateHolder

import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType

/**
 * The listener may be passed here or later through setListener; while it is null every tap is
 * ignored.
 */
class OpenPositionOptionsSheet(private var listener: OpenPositionOptionsListener? = null):
    BottomSheetDialogFragment() {

    /**
     * Inflated in onCreateView; bindViews looks up every other view field inside it.
     */
    lateinit var rootView: View

    lateinit var sellButton: ConstraintLayout
    lateinit var shortButton: ConstraintLayout
    lateinit var createDCAButton: ConstraintLayout
    lateinit var holdButton: ConstraintLayout
    lateinit var splitButton: ConstraintLayout
    lateinit var reserveFundsButton: ConstraintLayout
    lateinit var removePositionButton: ConstraintLayout
    lateinit var topLine: ConstraintLayout


    lateinit var sellLine: CardView
    lateinit var shortLine: CardView
    lateinit var createDCALine: CardView
    lateinit var holdLine: CardView
    lateinit var splitLine: CardView
    lateinit var reserveFundsLine: CardView


    lateinit var holdText: TextView
    lateinit var sellText: TextView
    lateinit var splitText: TextView

    lateinit var sellImage: ImageView
    lateinit var splitImage: ImageView

    /**
     * Returns the sheet itself so the call can be chained after construction.
     */
    fun setListener(listener: OpenPositionOptionsListener): OpenPositionOptionsSheet {
        this.listener = listener
        return this
    }

    /**
     * Each handler first checks isAdded, so a tap that arrives while the fragment is not attached
     * to its activity does nothing.
     */
    fun bindClickListeners() {
        sellButton.setOnClickListener {
            if(this.isAdded)
            listener?.onSell()
        }

        shortButton.setOnClickListener {
            if(this.isAdded)
            listener?.onShort()
        }

        createDCAButton.setOnClickListener {
            if(this.isAdded)
            listener?.onCreateDca()
        }

        // The hold button toggles by reading the position again on tap: a hold value of "1" sends
        // onUnhold, and anything else, including a null position, sends onHold. The label set by
        // updateHoldText matches only if the state has not changed since the view was built.
        holdButton.setOnClickListener {
            if(this.isAdded) {
                val position = HopperStateHolder.instance.position
                if (position?.hold == "1") {
                    listener?.onUnhold()
                } else {
                    listener?.onHold()
                }
            }
        }

        splitButton.setOnClickListener {
            if(this.isAdded)
            listener?.onSplit()
        }

        reserveFundsButton.setOnClickListener {
            if(this.isAdded)
            listener?.onReserve()
        }

        removePositionButton.setOnClickListener {
            if(this.isAdded)
            listener?.onRemove()
        }
    }

    /**
     * Runs from onStart, so visibility follows the HopperSession hopper each time the sheet
     * starts. A null hopper or any other bot type falls to the last branch and shows every row.
     * removePositionButton is never changed here, so it keeps its layout visibility in all
     * branches.
     */
    fun updateButtonVisibility() {
        val hopper = HopperSession.accessor.instance.hopper

        // Copy-trading hoppers lose every action row, its divider line and the top line; of the
        // buttons only remove is left untouched.
        if(hopper?.botType == HopperBotType.COPY_TRADING_HOPPER) {
            sellButton.visibility = View.GONE
            shortButton.visibility = View.GONE
            createDCAButton.visibility = View.GONE
            holdButton.visibility = View.GONE
            splitButton.visibility = View.GONE
            reserveFundsButton.visibility = View.GONE

            sellLine.visibility = View.GONE
            shortLine.visibility = View.GONE
            createDCALine.visibility = View.GONE
            holdLine.visibility = View.GONE
            splitLine.visibility = View.GONE
            reserveFundsLine.visibility = View.GONE

            topLine.visibility = View.GONE
        } else if(hopper?.botType == HopperBotType.INDEX_FUND_HOPPER)
        {
            shortButton.visibility = View.GONE
            createDCAButton.visibility = View.GONE
            holdButton.visibility = View.GONE
            splitButton.visibility = View.GONE
            reserveFundsButton.visibility = View.GONE

            shortLine.visibility = View.GONE
            createDCALine.visibility = View.GONE
            holdLine.visibility = View.GONE
            splitLine.visibility = View.GONE
            reserveFundsLine.visibility = View.GONE

            topLine.visibility = View.GONE

        }
        else {
            sellButton.visibility = View.VISIBLE
            shortButton.visibility = View.VISIBLE
            createDCAButton.visibility = View.VISIBLE
            holdButton.visibility = View.VISIBLE
            splitButton.visibility = View.VISIBLE
            reserveFundsButton.visibility = View.VISIBLE

            sellLine.visibility = View.VISIBLE
            shortLine.visibility = View.VISIBLE
            createDCALine.visibility = View.VISIBLE
            holdLine.visibility = View.VISIBLE
            splitLine.visibility = View.VISIBLE
            reserveFundsLine.visibility = View.VISIBLE
            topLine.visibility = View.VISIBLE
        }
    }

    /**
     * A hold value of "1" means the position is held; a null position or any other value gets the
     * Hold label.
     */
    fun updateHoldText() {
        val position = HopperStateHolder.instance.position

        if(position?.hold == "1") {
            holdText.text = "Unhold position"
        } else {
            holdText.text = "Hold position"
        }
    }

    /**
     * When the position has a sellTrigger, the button is disabled and its text and icon are tinted
     * with the muted color; otherwise both use the negative color and the button is enabled.
     */
    fun updateSellColors() {
        val position = HopperStateHolder.instance.position

        if(position?.sellTrigger != null) {
            sellButton.isEnabled = false
            sellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.onboarding_title_color))
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            sellImage.setColorFilter(ContextCompat.getColor(this.context ?: this.requireContext(), R.color.onboarding_title_color), PorterDuff.Mode.SRC_IN)

        } else {
            sellButton.isEnabled = true
            sellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
            sellImage.setColorFilter(ContextCompat.getColor(this.context ?: this.requireContext(), R.color.negative_color), PorterDuff.Mode.SRC_IN)

        }
    }

    /**
     * Must run after rootView is inflated and before any update or bind method, because those read
     * these lateinit fields and would throw UninitializedPropertyAccessException otherwise.
     */
    fun bindViews() {
        sellButton = rootView.findViewById(R.id.openDetailSellPositionButton)
        shortButton = rootView.findViewById(R.id.openDetailShortPositionButton)
        createDCAButton = rootView.findViewById(R.id.openDetailCreateDCAOrderButton)
        holdButton = rootView.findViewById(R.id.openDetailHoldPositionButton)
        splitButton = rootView.findViewById(R.id.openDetailSplitPositionButton)
        reserveFundsButton = rootView.findViewById(R.id.openDetailReserveFundsButton)
        removePositionButton = rootView.findViewById(R.id.openDetailRemovePositionButton)
        holdText = rootView.findViewById(R.id.openDetailHoldPositionText)
        sellText = rootView.findViewById(R.id.openDetailSellPositionText)
        splitText = rootView.findViewById(R.id.openDetailSplitPositionText)
        sellImage = rootView.findViewById(R.id.openDetailSellPositionImage)
        splitImage = rootView.findViewById(R.id.openDetailSplitPositionImage)

        sellLine = rootView.findViewById(R.id.openDetailSellPositionLine)
        shortLine = rootView.findViewById(R.id.openDetailShortPositionLine)
        createDCALine = rootView.findViewById(R.id.openDetaildcaPositionLine)
        holdLine = rootView.findViewById(R.id.openDetailHoldPositionLine)
        splitLine = rootView.findViewById(R.id.openDetailSplitPositionLine)
        reserveFundsLine = rootView.findViewById(R.id.openDetailReservePositionLine)
        topLine = rootView.findViewById(R.id.openDetailTopLine)


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bottom-sheet theme is applied here because setStyle has to be called before the
        // dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Views are looked up first, then the labels, enabled states and handlers that depend on
        // them are set; button visibility is left to onStart.
        rootView = inflater.inflate(R.layout.fragment_open_position_detail_options_bottom_sheet, container, false)
        bindViews()
        updateHoldText()
        updateSellColors()
        updateSplitColors()
        bindClickListeners()
        return rootView
    }

    override fun onStart() {
        super.onStart()
        updateButtonVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * Split is disabled and tinted muted while the position is held (hold equals "1"), and enabled
     * in white otherwise, including when there is no position.
     */
    fun updateSplitColors() {
        val position = HopperStateHolder.instance.position

            if(position?.hold == "1") {
                splitButton.isEnabled = false
                splitText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.onboarding_title_color))
                splitImage.setColorFilter(ContextCompat.getColor(this.context ?: this.requireContext(), R.color.onboarding_title_color), PorterDuff.Mode.SRC_IN)

            } else {
                splitButton.isEnabled = true
                splitText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                splitImage.setColorFilter(ContextCompat.getColor(this.context ?: this.requireContext(), R.color.white), PorterDuff.Mode.SRC_IN)
            }
    }
}
