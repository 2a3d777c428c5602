/*
 * Builds the chart page URL from the exchange, pair, candle style, candle size and locale, then
 * passes it through the API environment's local call before returning it.
 */
package app.chart

import app.trademodels.CandleSize
import app.trademodels.ChartCandleStyle
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

/**
 * Builds the URL for the external chart page.
 */
class ChartUrlBuilder {

    companion object {
        @JvmField public var instance: ChartUrlBuilder = ChartUrlBuilder()
        fun getInstance() = instance
    }

    fun buildUrl(
        exchange: String,
        pair: String,
        style: ChartCandleStyle,
        size: CandleSize,
        locale: String,
    ): String {
        // The candle size supplies its period value and the style its styleId, while light is
        // always 0.
        return HopperAPIEnvironment.local("https://www.tradingcharts.example/chart/mobile_chart.php?exchange=$exchange&period=${size.period()}&market=$pair&light=0&style=${style.styleId()}&locale=$locale")
    }
}
