package app.onboarding5

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.botconfig.TradingBotConfig
import app.cell.CellItem
import app.cell.CellType
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.PelmelixHopper
import unnamed.PelmelixV2Currency

class OnboardingExchangeFragment : Fragment() {
    // Stores the balances of selected quote currencies that are stablecoins.
    private fun fetchAssets(quoteCurrency: String, latch: CountDownLatch) {
        PelmelixHopper.getAssets(quoteCurrency, false) { assets, error ->
            if (error != null) {
                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            } else {
                assets?.forEach { entry ->
                    for (currency in TradingBotConfig.instance.currencies) {
                        for (s in this.getSelectedQuoteCurrencies()) {
                            // A balance is kept only when the asset key matches,
                            // case-insensitively, both a stablecoin ticker and a selected quote
                            // currency. The key is stored exactly as returned.
                            if (entry.key.lowercase() == currency.ticker?.lowercase() && entry.key.lowercase() == s.lowercase() && currency.isStableCoin == true) {
                                // A value that does not parse as a number is stored as 0.0.
                                this.balances[entry.key] = entry.value.toDoubleOrNull()
                                    ?: 0.0
                            }
                        }
                    }
                }
            }
            // Counted down on both success and error, so a thread waiting on the latch is not left
            // blocked when getAssets fails.
            latch.countDown()
        }
    }

    private suspend fun awaitOnIo(latch: CountDownLatch) = withContext(Dispatchers.IO) {
        // The blocking await runs on the IO dispatcher so the calling coroutine's thread is not
        // held.
        latch.await()
    }

    private fun loadCurrencyList() {
        PelmelixV2Currency.getCurrencies { currencies, error ->
            if (error != null) {
                Log.i("v2Currencies", "${error.errMessage}")
            } else {
                currencies?.let { list ->
                    TradingBotConfig.instance.currencies = list
                }
            }
        }
    }

    private suspend fun refreshCells() {
        this.loadCurrencies()
        this.loadHopperAssets()
        // buildCells changes views and the adapter, so it runs on the main thread.
        withContext(Dispatchers.Main) {
            this@OnboardingExchangeFragment.buildCells()
        }
    }

    private fun buildCells() {
        this@OnboardingExchangeFragment.spinner.visibility = View.GONE

        this@OnboardingExchangeFragment.spinner.visibility = View.GONE
        // Clearing first means calling this again rebuilds the list rather than appending
        // duplicates.
        this@OnboardingExchangeFragment.cells.clear()
        this@OnboardingExchangeFragment.cells.add(
            CellItem(
                CellType.TITLE_CELL,
                "api_key",
                "quotecurr"
            )
        )

        val string =
            (this@OnboardingExchangeFragment.context ?: this@OnboardingExchangeFragment.requireContext()).getString(R.string.which_coin_to_open_trades)
        this@OnboardingExchangeFragment.cells.add(
            CellItem(
                CellType.DESCRIPTION_CELL,
                "paper_funds",
                string
            )
        )

        // Only quote currencies that a loaded currency marks as a stablecoin get a cell. If the
        // exchange, its quote list or the currency list is empty, no cells are added here.
        this@OnboardingExchangeFragment.exchange?.quoteCurrencies?.filter { s ->
            TradingBotConfig.instance.currencies.any { currency ->
                currency.ticker.equals(s,true) && currency.isStableCoin == true
            }
        }?.forEach { s ->
            val key = s.uppercase()
            val cellItem =
                CellItem(CellType.QUOTE_CURRENCY_CELL, s, s ?: "")
            // Stays null when no balance was stored under the uppercased key.
            cellItem.value = this@OnboardingExchangeFragment.balances[key]
            Log.i(
                "checkinbalances",
                (this@OnboardingExchangeFragment.balances[key] ?: 0).toString()
            )
            this@OnboardingExchangeFragment.cells.add(cellItem)
        }

        val string2 =
            (this@OnboardingExchangeFragment.context ?: this@OnboardingExchangeFragment.requireContext()).getString(R.string.depending_on_exchange)
        this@OnboardingExchangeFragment.cells.add(
            CellItem(
                CellType.DESCRIPTION_CELL,
                "paper_funds",
                string2
            )
        )

        this@OnboardingExchangeFragment.adapter.setCells(this@OnboardingExchangeFragment.cells)
        TradingBotConfig.instance.tradingMode = "real"
    }

}
