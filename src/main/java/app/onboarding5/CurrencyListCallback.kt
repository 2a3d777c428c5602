/*
 * Does the same work as the latch version but signals nothing when it finishes. A successful reply
 * replaces the config's currency list and sets each stablecoin's balance to 0.0, overwriting any
 * stored amount. An error or null reply is only logged.
 */
package app.onboarding5

import android.util.Log
import app.botconfig.TradingBotConfig
import pelmelix.android.sdk.API.apiv2.currencies.V2Currency
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class CurrencyListCallback(private val fragment: OnboardingExchangeFragment) : (List<V2Currency>?, HopperAPIError?) -> Unit {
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
    }
}
