package app.ui.candlesize

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.MarketUtils
import app.selection.ChartCandleStyleAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mellavel.R
import com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook.TradeTabChartAndOrderbookScreen

class CandleStyleSheet(private val host: TradeTabChartAndOrderbookScreen? = null) : BottomSheetDialogFragment() {
    val screen: TradeTabChartAndOrderbookScreen get() = host ?: requireActivity() as TradeTabChartAndOrderbookScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = ChartCandleStyleAdapter(this, listOf(MarketUtils.candleOption))
        return list
    }
}
