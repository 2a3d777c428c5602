package app.apikey.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import config.HopperConfigStore
import app.dialog.CopyHopperAlertDialog
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen

/**
 * Binds the selection rows 4 and 5 of the copy-hopper exchange list. What each row holds depends
 * on demo mode, which is read on every bind.
 */
class CopyHopperSelectionViewHolder(view: View): RecyclerView.ViewHolder(view) {

    var view = view
    lateinit var title: TextView
    lateinit var value: TextView
    lateinit var infoButton: ConstraintLayout
    lateinit var bgView: ConstraintLayout

    init {
        bindViews()
    }

    fun bindViews() {
        title = view.findViewById(R.id.welvoRiaExchangeSelectionCellTitleText)
        value = view.findViewById(R.id.welvoRiaExchangeSelectionCellValueText)
        infoButton = view.findViewById(R.id.welvoRiaExchangeSelectionCellInformationButton)
        bgView = view.findViewById(R.id.welvoRiaExchangeSelectionCellBackgroundView)
    }

    fun bindRow(context: Context, row: Int, parent: CopyHopperExchangeScreen) {
        bindTickerType(context, row)
    }

    // In demo mode the "load from bot" row is absent, so the ticker row moves up to 4
    fun bindTickerType(context: Context, row: Int) {
        val isDemoMode = TradingSettings.instance.isDemoMode

        if (isDemoMode) {
            if (row == 4) {
                title.text = context.getString(R.string.use_ticker_rate)
                // A missing ticker_type key shows an empty value, since tickerTypeLabel maps
                // unknown keys to "".
                val tickerType = TradingSettings.instance.tickerTypeLabel
                value.text = tickerTypeLabel(context, tickerType)

                bindSelectionListener(context)
                bindTickerRateInfo(context)
            }
        } else {
            when (row) {
                4 -> {
                    title.text = context.getString(R.string.load_from_bot)
                    value.text = context.getString(R.string.select_bot)

                    bindSellPosInfo(context)
                    attachInfoListener(context)
                }
                5 -> {
                    title.text = context.getString(R.string.use_ticker_rate)
                    val tickerType = TradingSettings.instance.tickerTypeLabel
                    value.text = tickerTypeLabel(context, tickerType)

                    bindSelectionListener(context)
                    bindTickerRateInfo(context)
                }
            }
        }
    }

    fun bindSelectionListener(context: Context) {
        bgView.setOnClickListener {
            showTickerPicker(context)
        }

    }

    fun tickerTypeLabel(context: Context, value: String): String {
        return when (value) {
            "same" -> context.getString(R.string.same_copy)
            "bidask" -> context.getString(R.string.highest_bid_lowest_ask)
            "last" -> context.getString(R.string.last_tick_if_higher)
            "lastalways" -> context.getString(R.string.last_always)
            else -> ""
        }
    }

    fun showTickerPicker(context: Context) {
        // mutableMapOf keeps insertion order, so picker index 0..3 maps to bidask, last,
        // lastalways and same. The apply button reads keys and values by that same index.
        val tickerTypes = mutableMapOf<String, String?>(
            "bidask" to context.getString(R.string.highest_bid_lowest_ask),
            "last" to context.getString(R.string.last_tick_if_higher),
            "lastalways" to context.getString(R.string.last_always),
            "same" to context.getString(R.string.same_copy),
        )

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)

        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        numberPicker.minValue = 0
        // This must stay at the map size minus one. NumberPicker rejects displayedValues shorter
        // than the min..max range.
        numberPicker.maxValue = 3
        numberPicker.displayedValues = tickerTypes.values.toTypedArray()
        numberPicker.value = tickerTypes.keys.indexOf(TradingSettings.instance.tickerTypeLabel).coerceAtLeast(0)
        // Blocks the picker's inner text field from taking focus, so a value is chosen only by
        // scrolling.
        numberPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        // Dialog takes four fifths of the screen width
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Integer division runs first, e.g. 1080 px gives 1080 / 5 * 4 = 864, and 1084 px also
        // gives 864.
        layoutParams.width = displayMetrics.widthPixels / 5 * 4
        dialog.window?.attributes = layoutParams

        dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            // Stores the key, e.g. "bidask", while the row shows the localized label.
            TradingSettings.instance.tickerTypeLabel = tickerTypes.keys.elementAt(numberPicker.value)
            // Only this row's text changes. The row is not rebound.
            value.text = tickerTypes.values.elementAt(numberPicker.value) ?: ""

            dialog.dismiss()
        }

        dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    fun bindTickerRateInfo(context: Context) {
        // This and bindSellPosInfo set the same button's listener, so each bind replaces the
        // previous handler.
        infoButton.setOnClickListener {
            CopyHopperAlertDialog.instance.showDialog(context, context.getString(R.string.ticker_rate_info))
        }
    }

    fun bindSellPosInfo(context: Context) {
        infoButton.setOnClickListener {
            CopyHopperAlertDialog.instance.showDialog(context, context.getString(R.string.sell_pos_info))
        }
    }

    fun attachInfoListener(context: Context) {
        // The context must be the CopyHopperExchangeScreen, or the cast throws when the row is
        // tapped.
        bgView.setOnClickListener {
            (context as CopyHopperExchangeScreen).openSelectHopper()
        }
    }
}
