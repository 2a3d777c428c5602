/*
 * Stores the fetched currency list in the shared bot config and sets a 0.0 balance in the
 * fragment's balances map for each stablecoin ticker, overwriting any amount already held for it.
 */
package app.onboarding5

import android.util.Log
import app.botconfig.TradingBotConfig
import pelmelix.android.sdk.API.apiv2.currencies.V2Currency
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import java.util.concurrent.CountDownLatch

internal class CurrencyLatchCallback(private val fragment: OnboardingExchangeFragment, private val latch: CountDownLatch) : (List<V2Currency>?, HopperAPIError?) -> Unit {
    override fun invoke(currencies: List<V2Currency>?, error: HopperAPIError?) {
        if (error != null) {
            Log.i("v2Currencies", error.errMessage.toString())
        } else if (currencies != null) {
            TradingBotConfig.getInstance().currencies = currencies
            currencies.forEach { currency ->
                if (currency.isStableCoin == true) {
                    fragment.balances[currency.ticker ?: ""] = 0.0
                }
            }
        } else {
            Log.i("nullcurrs", "null")
        }
        // Counting down after every branch, including error and null replies, means a thread
        // waiting on the latch is always released.
        latch.countDown()
    }
}
