/*
 * Copies quote-currency funds into the fragment's balances. It keeps only the entries whose key
 * matches, ignoring case, both a stablecoin ticker in the bot config and one of the selected quote
 * currencies.
 */
package app.onboarding5

import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.botconfig.TradingBotConfig

internal class QuoteFundsCallback(private val fragment: OnboardingExchangeFragment) : (Map<String, String>?, HopperAPIError?) -> Unit {
    override fun invoke(funds: Map<String, String>?, error: HopperAPIError?) {

        // An error is only logged, and balances keep whatever they held.
        if(error != null){
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            return
        }

        funds?.let {
            funds.entries.forEach { entry ->
                TradingBotConfig.getInstance().currencies.forEach { currency ->
                    fragment.selectedQuoteCurrencies.forEach { selectedCurr ->
                        if (entry.key.lowercase() == currency.ticker?.lowercase() && entry.key.lowercase() == selectedCurr.lowercase() && currency.isStableCoin == true) {
                            // Example: for funds {"USDT": "12.5", "BTC": "1"}, with USDT a
                            // selected stablecoin, balances["USDT"] becomes 12.5 and BTC is
                            // skipped. An unparsable value such as "abc" stores 0.0. The key keeps
                            // its original case.
                            fragment.balances.put(entry.key, entry.value.toDoubleOrNull() ?: 0.0)
                        }
                    }
                }
            }
        }
    }
}
