/*
 * Handles the reply to an exchange API key check inside the fragment's lifecycle scope on the main
 * dispatcher, hiding the spinner first in either case. An error shows an alert, logs an analytics
 * event and leaves the cell list as it was. Success rebuilds the list, hands it to the adapter,
 * switches the bot to real trading and reports success.
 */
package app.onboarding5

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.cell.CellItem
import app.cell.CellType
import app.ui.alert.TopAlertManager
import app.ui.message.MessageType
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ApiKeyCheckCallback(private val fragment: OnboardingExchangeFragment) : (Map<String, Double>?, HopperAPIError?) -> Unit {
    override fun invoke(balances: Map<String, Double>?, error: HopperAPIError?) {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            fragment.spinner.visibility = View.GONE

            val context = fragment.context ?: fragment.requireContext()
            if(error != null){
                TopAlertManager.getInstance().show(MessageType.ERROR, context, context.getString(R.string.api_keys_invalid))
                AnalyticsTracker.getInstance().logEvent("api_keys_validity_error", null)
                // Returning here skips the rebuild, so the previous cells stay on screen and the
                // trading mode is left unchanged.
                return@launch
            }
            // Clearing first means a repeated success reply replaces the list instead of appending
            // a second copy of every cell.
            fragment.cells.clear()
            val title = CellItem(CellType.TITLE_CELL, "api_key", "quotecurr")
            fragment.cells.add(title)
            fragment.cells.add(
                CellItem(
                    CellType.DESCRIPTION_CELL,
                    "paper_funds",
                    context.getString(R.string.which_coin_to_open_trades)
                )
            )
            // When exchange or its quoteCurrencies is null, no currency cells are added, but both
            // description cells still are.
            fragment.exchange?.quoteCurrencies?.forEach {
                val currItem = CellItem(CellType.QUOTE_CURRENCY_CELL, it, it ?: "")
                fragment.cells.add(currItem)
            }
            fragment.cells.add(
                CellItem(
                    CellType.DESCRIPTION_CELL,
                    "paper_funds",
                    context.getString(R.string.depending_on_exchange)
                )
            )

            // Only known balances that are all zero (or none at all) get the empty-funds cell
            if (balances != null && balances.values.all { it == 0.0 }) {
                val emptyFundsCell = CellItem(CellType.EMPTY_FUNDS_CELL, "", "")
                fragment.cells.add(emptyFundsCell)

            }

            // The adapter receives the fragment's own list, ordered as title, first description,
            // currency rows, second description, then the optional empty-funds row.
            fragment.exchangeAdapter.updateItems(fragment.cells)

            TradingBotConfig.getInstance().tradingMode = "real"
            TopAlertManager.getInstance().show(MessageType.SUCCESS, context, context.getString(R.string.api_keys_valid))
            AnalyticsTracker.getInstance().logEvent("exchange_connected_success", null)
        }
    }

}
