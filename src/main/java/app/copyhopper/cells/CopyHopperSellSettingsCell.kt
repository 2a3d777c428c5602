package app.copyhopper.cells

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.sell_settings_screen.CopyHopperSellSettingsScreen
import config.HopperConfigStore

/**
 * A two-option radio cell. Position 0 shows the order type (limit/market) and position 2 the
 * percentage bid type (lower/higher).
 */
class CopyHopperSellSettingsCell(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var title: TextView
    lateinit var firstButton: ConstraintLayout
    lateinit var secondButton: ConstraintLayout
    lateinit var firstImg: ImageView
    lateinit var secondImg: ImageView
    lateinit var firstText: TextView
    lateinit var secondText: TextView
    lateinit var infoButton: ConstraintLayout
    var root: View = view
    /**
     * Both settings are read from the config when the holder is created; each updateSelection
     * takes the screen's current, unsaved choice, so rebinding shows the new selection.
     */
    var orderType: String =
        HopperConfigStore.getInstance().getValues()["sell_order_type"]
            as String? ?: ""
    var askType: String =
        HopperConfigStore.getInstance().getValues()["ask_percentage_type"]
            as String? ?: ""

    /**
     * The lateinit views must be assigned here, before bind or resetSelection touches them.
     */
    init {
        bindViews()
    }

    fun bindViews() {
        title = itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellTitle)
        firstButton =
            itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellFirstSelectionButton)
        secondButton =
            itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellSecondSelectionButton)
        firstImg =
            itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellFirstSelectionRadioButton)
        secondImg =
            itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellSecondSelectionRadioButton)
        firstText =
            itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellFirstSelectionText)
        secondText =
            itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellSecondSelectionText)
        infoButton = itemView.findViewById(R.id.buyVelvoNexRadioSelectionCellInfoButton)
    }

    fun onRecycle(context: Context) {}

    fun onBindPosition(context: Context, position: Int) {}

    fun prepare(context: Context) {}

    fun selectFirstOption(context: Context, position: Int) =
        (context as CopyHopperSellSettingsScreen).updateSetting(if (position == 0) "sell_order_type" else "ask_percentage_type", if (position == 0) "limit" else "lower")

    fun selectSecondOption(context: Context, position: Int) =
        (context as CopyHopperSellSettingsScreen).updateSetting(if (position == 0) "sell_order_type" else "ask_percentage_type", if (position == 0) "market" else "higher")

    fun bind(context: Context, position: Int) {
        // Selection state is drawn before the listeners are attached, so a click always starts
        // from a drawn state.
        updateSelection(context, position)
        bindClicks(context, position)
        onBindPosition(context, position)
    }

    fun updateSelection(context: Context, position: Int) {
        orderType = (context as CopyHopperSellSettingsScreen).sellOrderType
        askType = context.askPercentageType
        // Positions other than 0 and 2 change nothing, so a recycled holder keeps the title, texts
        // and radios from its last binding.
        when (position) {
            0 -> {
                title.text = context.getString(R.string.order_type)
                // "limit" and a missing or empty value both select the first option. Any other
                // value, not only "market", selects the second.
                if (orderType == "limit" || orderType == "") {
                    firstImg.setImageResource(R.drawable.ic_active_radio_button_icon)
                    secondImg.setImageResource(R.drawable.ic_inactive_radio_button_icon)
                    firstText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.authentication_teal_color
                        )
                    )
                    secondText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.light_gray_text_color
                        )
                    )
                } else {
                    firstImg.setImageResource(R.drawable.ic_inactive_radio_button_icon)
                    secondImg.setImageResource(R.drawable.ic_active_radio_button_icon)
                    firstText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.light_gray_text_color
                        )
                    )
                    secondText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.authentication_teal_color
                        )
                    )
                }
                firstText.text = context.getString(R.string.limit)
                secondText.text = context.getString(R.string.market)
            }
            2 -> {
                title.text = context.getString(R.string.percentage_bid_type)
                // Only "lower" selects the first option. An empty or missing value falls to
                // "higher", unlike the order type, which defaults to the first option.
                if (askType == "lower") {
                    firstImg.setImageResource(R.drawable.ic_active_radio_button_icon)
                    secondImg.setImageResource(R.drawable.ic_inactive_radio_button_icon)
                    firstText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.authentication_teal_color
                        )
                    )
                    secondText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.light_gray_text_color
                        )
                    )
                } else {
                    firstImg.setImageResource(R.drawable.ic_inactive_radio_button_icon)
                    secondImg.setImageResource(R.drawable.ic_active_radio_button_icon)
                    firstText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.light_gray_text_color
                        )
                    )
                    secondText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.authentication_teal_color
                        )
                    )
                }
                firstText.text = context.getString(R.string.lower)
                secondText.text = context.getString(R.string.higher)
            }
        }
    }

    /**
     * The listeners capture the context and position given at bind time, and rebinding replaces
     * them. The cast needs the context to be a CopyHopperSellSettingsScreen, or a click throws
     * ClassCastException.
     */
    fun bindClicks(context: Context, position: Int) {
        this@CopyHopperSellSettingsCell.firstButton.setOnClickListener {
            // Both radios are cleared before the option hook runs. refreshAdapter then redraws the
            // list.
            resetSelection()
            selectFirstOption(context, position)
            (context as CopyHopperSellSettingsScreen).refreshAdapter()
        }
        this@CopyHopperSellSettingsCell.secondButton.setOnClickListener {
            resetSelection()
            selectSecondOption(context, position)
            (context as CopyHopperSellSettingsScreen).refreshAdapter()
        }
    }

    /**
     * Leaves both options inactive, with gray text and empty radios.
     */
    fun resetSelection() {
        firstImg.setImageResource(R.drawable.ic_inactive_radio_button_icon)
        firstText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.light_gray_text_color
            )
        )
        secondImg.setImageResource(R.drawable.ic_inactive_radio_button_icon)
        secondText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.getInstance(),
                R.color.light_gray_text_color
            )
        )
    }
}
