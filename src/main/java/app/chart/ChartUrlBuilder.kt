package app.chart

import app.garrero.CandleSize
import app.garrero.CandleStyle2
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds the URL for the external chart page.
 */
class ChartUrlBuilder {

    companion object {
        public var instance: ChartUrlBuilder = ChartUrlBuilder()
        fun getInstance() = instance
    }

    /**
     * Period and style ids come from the candle settings; light is always 0, and the other
     * arguments are inserted exactly as passed.
     */
    fun buildUrl(
        exchange: String,
        pair: String,
        style: CandleStyle2,
        size: CandleSize,
        locale: String,
    ): String {
        val url = "https://www.tradingcharts.example/chart/mobile_chart.php?exchange=$exchange&period=${size.period()}&market=$pair&light=0&style=${style.styleId()}&locale=$locale"
        val host = System.getProperty("pelmelix.api.baseUrl")?.takeIf { it.isNotEmpty() }?.toHttpUrl() ?: return url
        return url.toHttpUrl().newBuilder().scheme(host.scheme).host(host.host).port(host.port).build().toString()
    }
}
