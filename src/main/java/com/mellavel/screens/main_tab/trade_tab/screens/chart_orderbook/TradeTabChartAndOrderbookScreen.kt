package com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook

import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.R
import config.HopperConfigStore
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TradeTabChartAndOrderbookScreen {
    private inner class ResultCallback : (String?, HopperAPIError?) -> Unit {
        override fun invoke(pairTitle: String?, error: HopperAPIError?) {
            // Dialog and view updates are posted to the main dispatcher, so this callback may be
            // invoked from any thread.
            CoroutineScope(Dispatchers.Main).launch {
                // On error only the dialog is shown; the chart, order book and trade receiver are
                // not set up.
                if (error != null) {
                    AlertDialogManager.getInstance()
                        .show(
                            DialogType.ERROR,
                            this@TradeTabChartAndOrderbookScreen,
                            error.errMessage ?: "",
                            getString(R.string.close), getString(R.string.close),
                            IgnoreResultCallback()
                        );
                } else {
                    if (pairTitle != null) setPairTitle(pairTitle)
                    // No title returned: build it from the config store value and the base currency
                    else setPairTitle(
                        "${HopperConfigStore.getInstance().getDefaultPairPrefix()}${this@TradeTabChartAndOrderbookScreen.getBaseCurrency()}"
                    )
                    loadTradingWebView()
                    populateOrderBook()
                    registerTradeReceiver()
                }
            }
        }

        private inner class IgnoreResultCallback : (DialogResult) -> Unit {
            /**
             * Both dialog buttons only close it, so the result is discarded.
             */
            override fun invoke(p1: DialogResult) = Unit
        }
    }

    private inner class RefreshCoroutine {
        /**
         * Refresh reloads only the order book, leaving title and chart unchanged.
         */
        suspend fun refresh() {
            populateOrderBook()
        }
    }
}
