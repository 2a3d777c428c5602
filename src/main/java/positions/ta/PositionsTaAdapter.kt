/*
 * Turns one TAValue (strategy name, indicator values, buy/sell signals and settings) into
 * RecyclerView rows grouped into up to three sections: strategy, values and settings. rebuildCells
 * flattens the data into the cells list. getItemViewType turns each cell's type into a view type,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder uses each cell's section
 * and position to pick the data to show. Values come in two shapes. When settings are present,
 * values and signals are maps keyed by indicator id. Otherwise indicators, values and signals are
 * parallel lists read by the same index. rebuildCells must run before the list is shown, because
 * until then cells is empty and the item count is zero.
 */
package positions.ta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bots.model.TaCellType
import app.bots.model.TaCell
import app.trademodels.CandleSize
import app.pairs.StringPair
import app.settings.holders.SettingViewHolder
import app.settings.holders.SubjectViewHolder
import app.settings.holders.TitleViewHolder
import app.settings.holders.ValueViewHolder
import com.mellavel.BaseApplication
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.TAIndicator
import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue

/**
 * With a null taValue, rebuildCells yields a single values title row, and onBindViewHolder leaves
 * that title's text unset. context supplies the localized labels and the buy/sell/neutral strings;
 * colors are resolved through BaseApplication.instance instead.
 */
class PositionsTaAdapter(val taValue: TAValue?,
                         val data: Map<String, String>,
                         val context: Context)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat row model shared by getItemCount, getItemViewType and onBindViewHolder. It is replaced
     * wholesale by rebuildCells, so the adapter has to be notified after a rebuild for the
     * RecyclerView to pick up the new rows.
     */
    var cells: MutableList<TaCell> = mutableListOf()

    /**
     * Maps an indicator id used as a key in a values map to its display label. It is read only by
     * the settings-shaped values path, and an id with no entry leaves the row's indicator name
     * blank.
     */
    var indicatorOptions: MutableList<StringPair> = mutableListOf(
            StringPair("ema", "EMA"),
            StringPair("sma", "SMA"),
            StringPair("kama", "KAMA"),
            StringPair("macd", "MACD"),
            StringPair("rsi", "RSI"),
            StringPair("stoch", "Stochastic"),
            StringPair("stochrsi", "Stoch RSI"),
            StringPair("bbands", "Bollinger Bands")
    )

    /**
     * Maps a setting key to the label shown beside its value. Many labels are read from string
     * resources at construction time, so the context must be able to resolve them when the adapter
     * is created. A key missing from this list is shown with an empty name.
     */
    var settingOptions: MutableList<StringPair> = mutableListOf(
        StringPair("advanced_ta_ema_disabled", "EMA"),
        StringPair("advanced_ta_candle_size", context.getString(R.string.candle_size)),
        StringPair("advanced_ta_ema_short_period", context.getString(R.string.ema_short_per)),
        StringPair("advanced_ta_ema_long_period", context.getString(R.string.ema_long_per)),
        StringPair("advanced_ta_ema_necessary", context.getString(R.string.ema_nec)),
        StringPair("advanced_ta_sma_disabled", "SMA"),
        StringPair("advanced_ta_sma_short_period", context.getString(R.string.sma_short_per)),
        StringPair("advanced_ta_sma_long_period", context.getString(R.string.sma_long_per)),
        StringPair("advanced_ta_sma_necessary", context.getString(R.string.sma_nec)),
        StringPair("advanced_ta_kama_disabled", "KAMA"),
        StringPair("advanced_ta_kama_short_period", context.getString(R.string.kama_short_per)),
        StringPair("advanced_ta_kama_long_period", context.getString(R.string.kama_long_per)),
        StringPair("advanced_ta_kama_necessary", context.getString(R.string.kama_nec)),
        StringPair("advanced_ta_bbands_disabled", context.getString(R.string.bb_disabled)),
        StringPair("advanced_ta_bbands_period", context.getString(R.string.bb_per)),
        StringPair("advanced_ta_bbands_dev_low", context.getString(R.string.bb_dev_low)),
        StringPair("advanced_ta_bbands_dev_up", context.getString(R.string.bb_dev_up)),
        StringPair("advanced_ta_bbands_matype", context.getString(R.string.bb_ma_type)),
        StringPair("advanced_ta_bbands_necessary", context.getString(R.string.bb_nec)),
        StringPair("advanced_ta_stoch_disabled", "Stoch"),
        StringPair("advanced_ta_stoch_fast_k", "Stoch Fast K"),
        StringPair("advanced_ta_stoch_slow_k", "Stoch Slow K"),
        StringPair("advanced_ta_stoch_slow_k_matype", "Stoch Slow-K MA-type"),
        StringPair("advanced_ta_stoch_slow_d", "Stoch Slow-D Type"),
        StringPair("advanced_ta_stoch_slow_d_matype", "Stoch Slow-D MA-type"),
        StringPair("advanced_ta_stoch_overbought", context.getString(R.string.stoch_overbought_th)),
        StringPair("advanced_ta_stoch_oversold", context.getString(R.string.stoch_oversold_th)),
        StringPair("advanced_ta_stoch_necessary", context.getString(R.string.stoch_nec)),
        StringPair("advanced_ta_stochrsi_disabled", "Stoch RSI"),
        StringPair("advanced_ta_stochrsi_period", context.getString(R.string.stoch_rsi_period)),
        StringPair("advanced_ta_stochrsi_fast_k", context.getString(R.string.stoch_rsi_fastk_period)),
        StringPair("advanced_ta_stochrsi_fast_d", context.getString(R.string.stoch_rsi_fastd_period)),
        StringPair("advanced_ta_stochrsi_fast_d_matype", "Stoch RSI Fast-D MA-Type"),
        StringPair("advanced_ta_stochrsi_overbought", context.getString(R.string.stoch_rsi_overbought_th)),
        StringPair("advanced_ta_stochrsi_oversold", context.getString(R.string.stoch_rsi_oversold_th)),
        StringPair("advanced_ta_stochrsi_necessary", context.getString(R.string.stoch_rsi_nec)),
        StringPair("advanced_ta_rsi_disabled", "RSI"),
        StringPair("advanced_ta_rsi_period", context.getString(R.string.rsi_period)),
        StringPair("advanced_ta_rsi_overbought", context.getString(R.string.rsi_overbought_th)),
        StringPair("advanced_ta_rsi_oversold", context.getString(R.string.rsi_oversold_th)),
        StringPair("advanced_ta_rsi_necessary", context.getString(R.string.rsi_nec)),
        StringPair("advanced_ta_macd_disabled", "MACD"),
        StringPair("advanced_ta_macd_fast_period", context.getString(R.string.macd_fast_period)),
        StringPair("advanced_ta_macd_slow_period", context.getString(R.string.macd_slow_period)),
        StringPair("advanced_ta_macd_signal_period", context.getString(R.string.macd_signal_period)),
        StringPair("advanced_ta_macd_necessary", context.getString(R.string.macd_nec))
    )

    /**
     * Candle sizes given as a number of seconds in string form, each with a readable label,
     * running from 60 (1 min) to 86400 (1 day).
     */
    val intervals : List<CandleSize> = mutableListOf(
            CandleSize("60","1 min"),
            CandleSize("300","5 mins"),
            CandleSize("900","15 mins"),
            CandleSize("1800","30 mins"),
            CandleSize("3600","1 hour"),
            CandleSize("7200","2 hours"),
            CandleSize("14400","4 hours"),
            CandleSize("86400","1 day")
    )

    /**
     * Rebuilds cells in display order: an optional strategy title and subject (section 0), the
     * values title plus one row per value (section 1), then an optional settings title plus one
     * row per setting (section 2). Position 0 in a section is its title, and rows are numbered
     * from 1, which is why onBindViewHolder subtracts one when indexing into the data.
     */
    fun rebuildCells() {
        cells = mutableListOf()
        // The strategy section exists only when a strategy name is present, so a list without it
        // starts directly at the values title.
        if (taValue?.strategy != null) {
            cells.add(TaCell(TaCellType.TITLECELL, 0, 0))
            cells.add(TaCell(TaCellType.SUBJECTCELL, 1, 0))
        }
        // Values Title
        cells.add(TaCell(TaCellType.TITLECELL, 0, 1))
        // Values
        var i = 0
        // With settings present, the number of value rows equals the number of entries in the
        // values map. For example, a map with keys ema and rsi gives value rows 1 and 2.
        if (taValue?.settings != null) {
            // The loop variable is not read; the loop exists only to add one cell per entry.
            for (val1 in taValue.values as Map<*, *>) {
                i += 1
                cells.add(TaCell(TaCellType.VALUECELL, i, 1))
            }
        }
        else if (taValue?.indicators is List<*>) {
            // Without settings, the number of value rows equals the length of the indicators list.
            // onBindViewHolder then reads values and signals at the same index.
            for (val1 in taValue?.indicators as List<*>) {
                i += 1
                cells.add(TaCell(TaCellType.VALUECELL, i, 1))
            }
        }
        // Settings
        if (taValue?.settings != null)
        {
            // Settings Title
            cells.add(TaCell(TaCellType.TITLECELL, 0, 2))
            // Rows are counted here in the map's own order. The binder instead sorts the keys
            // before indexing, so only the count has to agree between the two.
            if (taValue.settings is Map<*, *>) {
                var j = 0
                // j numbers settings rows from 1. Row j shows the j-th key in sorted order, not
                // the j-th key counted here.
                for ((key, value) in taValue.settings as Map<*, *>) {
                    j += 1
                    cells.add(TaCell(TaCellType.SETTINGSCELL, j, 2))
                }
            }
        }

    }
    /**
     * Equals the number of cells built by the last rebuildCells, or 0 if it has never run.
     */
    override fun getItemCount(): Int {
        return cells.size
    }

    /**
     * The view type is the cell type's code, which onCreateViewHolder matches against the same
     * TaCellType codes. A cell with a null type makes the !! throw.
     */
    override fun getItemViewType(position: Int): Int {
        val cell = cells[position]
        return cell.type!!.code
    }

    // Splits a duration in seconds into hours, minutes and seconds
    fun splitSeconds(seconds:Int) :MutableList<Int> {
        // Each part is whole-number division and remainder by 3600 and 60. For example, 5400 gives
        // [1, 30, 0] and 90 gives [0, 1, 30]. The list always has exactly three elements.
        val md = arrayOf(seconds / (3600), (seconds % (3600)) / 60, (seconds % 60)).toIntArray()
        return md.toMutableList()
    }

    /**
     * Dispatches first on the cell's section (totalSteps), then on currentStep: 0 binds a section
     * title, and n ≥ 1 binds the n-th entry of that section's data. Each cast to a holder class
     * relies on onCreateViewHolder having produced that class for the cell's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cell = cells[position]
        when (cell.totalSteps){
            0 -> {
                // Position 0 is the strategy title. The only other section 0 cell is the subject
                // row, which shows the strategy name, or nothing if it is null.
                if (cell.currentStep == 0) {
                    val vh = holder as TitleViewHolder
                    vh.titleText.setText("Strategy")
                }
                else {
                    val vh = holder as SubjectViewHolder
                    vh.subjectText.setText(taValue?.strategy ?: "")
                }

            }
            1 -> {
                // The values title is added whether or not taValue exists, but its text is set
                // only when taValue is non-null.
                if (cell.currentStep == 0) {
                    val vh = holder as TitleViewHolder
                    if (taValue != null) {
                        vh.titleText.setText("Values")
                    }
                }
                else {
                    val vh = holder as ValueViewHolder
                    // Holders are recycled, and an earlier bind may have hidden these views.
                    // Making them all visible first lets each branch below hide just the fields
                    // its data does not fill.
                    vh.expandableView.visibility = View.VISIBLE
                    vh.firstSubtitle.visibility = View.VISIBLE
                    vh.secondIndicatorValueText.visibility = View.VISIBLE
                    vh.thirdTitle.visibility = View.VISIBLE
                    vh.thirdIndicatorValueText.visibility = View.VISIBLE
                    // Chooses the data shape. Settings present together with a values map means
                    // id-keyed values and signals. Otherwise the indicators list drives the row.
                    if (taValue?.settings != null) {
                        // activation taValue
                        if (taValue.values is Map<*, *>) {
                            val valuesMap = taValue.values as Map<*, *>
                            // Row n takes the n-th entry in the map's iteration order. This relies
                            // on the map iterating in the same order each time it is read, and on
                            // the entry count matching what rebuildCells counted.
                            val key = valuesMap.keys.elementAt(cell.currentStep -1) as String
                            val value = valuesMap.values.elementAt(cell.currentStep -1) as Any

                            var name = ""
                            // Looks up the label for this id. Every option is checked, so if the
                            // same id appeared twice the later label would win.
                            for (indicator in indicatorOptions) {
                                if (indicator.first == key) {
                                    name = indicator.second ?: ""
                                }
                            }
                            vh.valueIndicatorText.setText(name)

                            // A plain string value is shown as one "Value" line, and the second
                            // and third label/value pairs are hidden.
                            if (value is String) {
                                vh.firstTitle.setText("Value")
                                vh.valueAmountText.setText(value)
                                vh.firstSubtitle.visibility = View.GONE
                                vh.secondIndicatorValueText.visibility = View.GONE
                                vh.thirdTitle.visibility = View.GONE
                                vh.thirdIndicatorValueText.visibility = View.GONE
                            }

                            // A nested map is shown as up to three label/value pairs in its
                            // iteration order, each with its first letter title-cased. For
                            // example, {macd=0.12, signal=0.10, hist=0.02} shows Macd 0.12, Signal
                            // 0.10 and Hist 0.02. Entries past the third are not shown, and an
                            // empty map hides the expandable area.
                            if (value is Map<*, *>) {
                                val keys = value.keys
                                val values = value.values
                                vh.valueAmountText.setText("")
                                // Exactly two entries fill the first two pairs and hide the third
                                // pair.
                                if (values.size >= 3) {
                                    vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.valueAmountText.setText(values.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.firstSubtitle.setText(keys.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.secondIndicatorValueText.setText(values.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.thirdTitle.setText(keys.elementAt(2).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.thirdIndicatorValueText.setText(values.elementAt(2).toString().replaceFirstChar { char -> char.titlecase() })
                                }
                                else if (values.size == 2) {
                                    vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.valueAmountText.setText(values.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.firstSubtitle.setText(keys.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.secondIndicatorValueText.setText(values.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.thirdTitle.visibility = View.GONE
                                    vh.thirdIndicatorValueText.visibility = View.GONE
                                }
                                else if (values.size == 1) {
                                    vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.valueAmountText.setText(values.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                    vh.firstSubtitle.visibility = View.GONE
                                    vh.secondIndicatorValueText.visibility = View.GONE
                                    vh.thirdTitle.visibility = View.GONE
                                    vh.thirdIndicatorValueText.visibility = View.GONE
                                }
                                else {
                                    // With no entries at all, the whole expandable block is
                                    // hidden, not just its individual fields.
                                    vh.expandableView.visibility = View.GONE
                                }
                            }

                            // The signal is looked up by the same indicator id as the value. A
                            // missing or non-string signal leaves the buy/sell text as it is.
                            if (taValue.signals is Map<*, *>) {
                                val signal = (taValue.signals as Map<*, *>)[key]
                                if (signal is String) {
                                    // Matching is a case-insensitive substring test, so "Strong
                                    // BUY" counts as buy. "buy" is tested before "sell", so a text
                                    // containing both is shown as buy. Anything else is shown as
                                    // neutral in the inactive color.
                                    if (signal.lowercase().contains("buy")) {
                                        vh.valueBuySellText.setText(context.getString(R.string.buy))
                                        vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                                    }
                                    else if (signal.lowercase().contains("sell")) {
                                        vh.valueBuySellText.setText(context.getString(R.string.sell))
                                        vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
                                    }
                                    else {
                                        vh.valueBuySellText.setText(context.getString(R.string.neutral))
                                        vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.select_hopper_inactive_color))
                                    }
                                }
                            }
                        }
                        // stand alone indicators
                        else {
                            // Rows are numbered from 1, so row n reads list index n − 1 in
                            // indicators, values and signals.
                            val index = cell.currentStep - 1
                            // Entries that are not TAIndicator objects turn into null here, and
                            // such a row is left without its indicator text.
                            val indicator = (taValue.indicators as List<*>)[index] as? TAIndicator
                            if (indicator != null) {
                                vh.valueIndicatorText.setText(indicator.name)
                                // A string item gives a single "Value" line; a map item gives up
                                // to three title-cased label/value pairs, using the same layout
                                // rules as the keyed path above.
                                if (taValue.values is List<*>) {
                                    val values = taValue.values as List<*>

                                    if (values.indices.contains(index)) {
                                        vh.firstTitle.setText("Value")
                                        vh.valueAmountText.setText((values[index] as String).toString())
                                        vh.firstSubtitle.visibility = View.GONE
                                        vh.secondIndicatorValueText.visibility = View.GONE
                                        vh.thirdTitle.visibility = View.GONE
                                        vh.thirdIndicatorValueText.visibility = View.GONE
                                    }

                                    if (values[index] is Map<*, *>) {
                                        val value = values[index] as Map<*, *>
                                        val keys = value.keys
                                        val taValues = value.values
                                        if (taValues.size >= 3) {
                                            vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.valueAmountText.setText(taValues.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.firstSubtitle.setText(keys.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.secondIndicatorValueText.setText(taValues.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.thirdTitle.setText(keys.elementAt(2).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.thirdIndicatorValueText.setText(taValues.elementAt(2).toString().replaceFirstChar { char -> char.titlecase() })
                                        }
                                        else if (taValues.size == 2) {
                                            vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.valueAmountText.setText(taValues.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.firstSubtitle.setText(keys.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.secondIndicatorValueText.setText(taValues.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.thirdTitle.visibility = View.GONE
                                            vh.thirdIndicatorValueText.visibility = View.GONE
                                        }
                                        else if (taValues.size == 1) {
                                            vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.valueAmountText.setText(taValues.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                            vh.firstSubtitle.visibility = View.GONE
                                            vh.secondIndicatorValueText.visibility = View.GONE
                                            vh.thirdTitle.visibility = View.GONE
                                            vh.thirdIndicatorValueText.visibility = View.GONE
                                        }
                                        else {
                                            vh.expandableView.visibility = View.GONE
                                        }
                                    }

                                    // A string item is shown as one value with the extra pairs
                                    // hidden.
                                    val item = values[index]
                                    if (item is String) {
                                        vh.firstTitle.setText("Value")
                                        vh.valueAmountText.setText(item.toString())
                                        vh.firstSubtitle.visibility = View.GONE
                                        vh.secondIndicatorValueText.visibility = View.GONE
                                        vh.thirdTitle.visibility = View.GONE
                                        vh.thirdIndicatorValueText.visibility = View.GONE
                                    }

                                    // In this list-shaped path the signal must equal "buy" or
                                    // "sell" exactly and in lower case. Any other value, such as
                                    // "Buy" or null, shows as neutral.
                                    if (taValue.signals is List<*>) {
                                        val signal = (taValue.signals as List<*>)[index]
                                        if (signal == "buy") {
                                            vh.valueBuySellText.setText(context.getString(R.string.buy))
                                            vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                                        }
                                        else if (signal == "sell") {
                                            vh.valueBuySellText.setText(context.getString(R.string.sell))
                                            vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
                                        }
                                        else {
                                            vh.valueBuySellText.setText(context.getString(R.string.neutral))
                                            vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.select_hopper_inactive_color))
                                        }
                                    }
                                }
                            }
                        }
                    } else if (taValue?.indicators != null) {
                        // indicators
                        val index = cell.currentStep - 1

                        // Without settings, each indicator is a map whose "name" entry supplies
                        // the row label. A missing or non-string name shows as blank.
                        if (taValue.indicators is List<*>) {
                            // An entry that is not a map becomes null, which skips the whole row
                            // body, including the signal.
                            val indicator = (taValue.indicators as List<*>)[index] as? Map<*, *>

                            if (indicator != null) {
                                vh.valueIndicatorText.setText(indicator["name"] as? String ?: "")
                                if (taValue.values is List<*>) {
                                    val values = taValue.values as List<*>

                                    // The value is read only when the values list reaches this
                                    // row's index. A shorter list leaves the value fields as they
                                    // were reset above.
                                    if (values.indices.contains(index)) {
                                        val value = values[cell.currentStep-1]

                                        // A nested list contributes its own element at the same
                                        // index. For row 2 (index 1), the value ["a","b","c"]
                                        // shows "b"; a missing or non-string element shows as
                                        // empty.
                                        if (value is List<*>) {
                                            vh.firstTitle.setText("Value")
                                            vh.valueAmountText.setText(value.getOrNull(index) as? String ?: "")
                                            vh.firstSubtitle.visibility = View.GONE
                                            vh.secondIndicatorValueText.visibility = View.GONE
                                            vh.thirdTitle.visibility = View.GONE
                                            vh.thirdIndicatorValueText.visibility = View.GONE
                                        }

                                        // A map value is laid out as up to three title-cased
                                        // label/value pairs, and an empty map hides the expandable
                                        // block.
                                        if (value is Map<*, *>) {
                                            val keys = value.keys
                                            val taValues = value.values
                                            if (taValues.size >= 3) {
                                                val string1 = keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() }

                                                vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.valueAmountText.setText(taValues.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.firstSubtitle.setText(keys.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.secondIndicatorValueText.setText(taValues.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.thirdTitle.setText(keys.elementAt(2).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.thirdIndicatorValueText.setText(taValues.elementAt(2).toString().replaceFirstChar { char -> char.titlecase() })
                                            }
                                            else if (taValues.size == 2) {
                                                val string1 = keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() }

                                                vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.valueAmountText.setText(taValues.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.firstSubtitle.setText(keys.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.secondIndicatorValueText.setText(taValues.elementAt(1).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.thirdTitle.visibility = View.GONE
                                                vh.thirdIndicatorValueText.visibility = View.GONE
                                            }
                                            else if (taValues.size == 1) {
                                                vh.firstTitle.setText(keys.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.valueAmountText.setText(taValues.elementAt(0).toString().replaceFirstChar { char -> char.titlecase() })
                                                vh.firstSubtitle.visibility = View.GONE
                                                vh.secondIndicatorValueText.visibility = View.GONE
                                                vh.thirdTitle.visibility = View.GONE
                                                vh.thirdIndicatorValueText.visibility = View.GONE
                                            }
                                            else {
                                                vh.expandableView.visibility = View.GONE
                                            }
                                        }

                                        // A plain string value is shown as the single "Value"
                                        // line.
                                        if (value is String) {
                                            vh.firstTitle.setText("Value")
                                            vh.valueAmountText.setText(value)
                                            vh.firstSubtitle.visibility = View.GONE
                                            vh.secondIndicatorValueText.visibility = View.GONE
                                            vh.thirdTitle.visibility = View.GONE
                                            vh.thirdIndicatorValueText.visibility = View.GONE
                                        }
                                    }
                                }
                                // The signal is read from the signals list at the row's index and
                                // compared exactly with "buy" and "sell"; anything else shows as
                                // neutral.
                                if (taValue.signals is List<*>) {
                                    val signal = (taValue.signals as List<*>)[index]
                                    if (signal == "buy") {
                                        vh.valueBuySellText.setText(context.getString(R.string.buy))
                                        vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                                    }
                                    else if (signal == "sell") {
                                        vh.valueBuySellText.setText(context.getString(R.string.sell))
                                        vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
                                    }
                                    else {
                                        vh.valueBuySellText.setText(context.getString(R.string.neutral))
                                        vh.valueBuySellText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.select_hopper_inactive_color))
                                    }
                                }
                            }
                        }
                    }
                }
            }
            2 -> {
                if (cell.currentStep == 0) {
                    val vh = holder as TitleViewHolder
                    vh.titleText.setText("Settings")
                }
                else {
                    val vh = holder as SettingViewHolder
                    // Settings are read as string-to-string pairs. Any other key or value type
                    // would fail when the key is used as a String or its value is compared.
                    if (taValue?.settings != null && taValue.settings is Map<*, *>) {
                        // Sorting by key gives the settings rows a stable alphabetical order,
                        // whatever order the map arrives in. For example, advanced_ta_candle_size
                        // sorts before advanced_ta_ema_disabled.
                        val settings = (taValue.settings as Map<String,String>).toSortedMap()
                        // Row n shows the n-th key in sorted order. This works only while the map
                        // has at least n entries, which rebuildCells ensures by adding one row per
                        // entry.
                        val key = settings.keys.elementAt(cell.currentStep -1)
                        val value = settings[key]
                        var name = ""
                        // Gives the setting its readable name from settingOptions, or a blank name
                        // for an unknown key.
                        for (setting in settingOptions) {
                            if (setting.first == key) {
                                name = setting.second ?: ""
                            }
                        }
                        vh.nameText.setText(name)

                        when (key) {
                            "advanced_ta_macd_disabled","advanced_ta_rsi_disabled","advanced_ta_sma_disabled","advanced_ta_stoch_disabled","advanced_ta_kama_disabled", "advanced_ta_bbands_disabled","advanced_ta_stochrsi_disabled","advanced_ta_ema_disabled" -> {
                                // The disabled flags are inverted: "0" means the indicator is on
                                // and is shown as Enabled in the positive color. Any other value,
                                // including null, shows as Disabled.
                                if (value == "0") {
                                    vh.valueText.setText("Enabled")
                                    vh.valueText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                                }
                                else {
                                    vh.valueText.setText("Disabled")
                                    vh.valueText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
                                }
                            }
                            "advanced_ta_macd_necessary","advanced_ta_rsi_necessary","advanced_ta_sma_necessary","advanced_ta_stoch_necessary","advanced_ta_kama_necessary", "advanced_ta_bbands_necessary","advanced_ta_stochrsi_necessary","advanced_ta_ema_necessary" -> {
                                // The necessary flags are not inverted: only "1" shows as Enabled,
                                // and every other value shows as Disabled.
                                if (value == "1") {
                                    vh.valueText.setText("Enabled")
                                    vh.valueText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positive_color))
                                }
                                else {
                                    vh.valueText.setText("Disabled")
                                    vh.valueText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.negative_color))
                                }
                            }
                            "advanced_ta_candle_size" -> {
                                // The candle size is a whole number of seconds parsed with toInt,
                                // so the stored string must be an integer.
                                if (value != null) {
                                    val splittedTime = splitSeconds(value.toInt())
                                    if (splittedTime.size > 2) {
                                        val hours = splittedTime[0]
                                        val minutes = splittedTime[1]
                                        val seconds = splittedTime[2]
                                        // Only the largest non-zero unit is shown, and its number
                                        // is not pluralized. For example, 5400 shows "1 hour" (the
                                        // 30 minutes are dropped), 300 shows "5 minute", and 0
                                        // shows nothing.
                                        if (hours > 0) {
                                            vh.valueText.setText("$hours hour")
                                        }
                                        else if (minutes > 0) {
                                            vh.valueText.setText("$minutes minute")
                                        }
                                        else if (seconds > 0) {
                                            vh.valueText.setText("$seconds second")
                                        }
                                        else {
                                            vh.valueText.setText("")
                                        }
                                    }
                                }
                            }
                            else -> {
                                // Any other setting shows its raw string value, in white.
                                vh.valueText.setText(value)
                                vh.valueText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A holder with no view references. It backs the fallback layout for view types that match no
     * TaCellType code.
     */
    class SingleRowViewHolder(view: View):RecyclerView.ViewHolder(view)


    /**
     * viewType is a TaCellType code from getItemViewType. Each known code gets the holder class that
     * the matching onBindViewHolder branch casts to.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        /**
         * Each branch compares the view type with a TaCellType code, the same code getItemViewType
         * returns. Each branch returns the holder class that onBindViewHolder casts to for that
         * type.
         */
        if (viewType == TaCellType.TITLECELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.positions_ta_fragment_title_row, parent, false)
            return TitleViewHolder(view)
        }
        else if (viewType == TaCellType.SUBJECTCELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.positions_ta_fragment_subject_row, parent, false)
            return SubjectViewHolder(view)
        }
        else if (viewType == TaCellType.SETTINGSCELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.positions_ta_fragment_setting_row, parent, false)
            return SettingViewHolder(view)
        }
        else if (viewType == TaCellType.VALUECELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.positions_ta_fragment_value_row, parent, false)
            return ValueViewHolder(view)
        }
        /**
         * This is reached only for a view type that matches none of the four codes above.
         */
        val view = LayoutInflater.from(parent.context).inflate(R.layout.positions_ta_recycler_single_row, parent, false)
        return SingleRowViewHolder(view)
    }

}
