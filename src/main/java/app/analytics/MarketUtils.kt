/*
 * Keeps process-wide chart selections (trading pair, candle style and timeframe) in a singleton
 * object, with a logging helper and a rounded percent-change calculation.
 */
package app.analytics

import android.util.Log
import app.trademodels.CandleSize
import app.trademodels.ChartCandleStyle
import kotlin.math.roundToLong

object MarketUtils {

    @JvmField var selectedPair = ""
    @JvmField var candleOption = ChartCandleStyle("Candles","1")
    @JvmField var timeframeOption = CandleSize("4 hr","14400")
    val instance: MarketUtils get() = this

    fun getSelectedPair() = selectedPair
    fun setSelectedPair(value: String) { selectedPair = value }
    fun getCandleOption() = candleOption
    fun getTimeframeOption() = timeframeOption
    fun setTimeframeOption(value: CandleSize) { timeframeOption = value }

    fun logInfo(message: String) {
        Log.i("Pelmelix LOG: ", message)
    }

    fun percentChange(open: Double, close: Double):Double {
        // A NaN input or a zero open gives NaN, which avoids dividing by zero.
        if (open.isNaN() || close.isNaN() || open == 0.0) {
            return Double.NaN
        } else {
            // The result is rounded to two decimals: open 200 and close 203.456 give 1.728, scaled
            // to 172.8, rounded to 173, returned as 1.73.
            var percentChange = ((close - open) / open) * 100
            percentChange *= 100
            return ((percentChange.roundToLong()).toDouble()/100)
        }
    }
}
