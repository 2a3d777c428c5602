/*
 * Handles the reply to a skip-onboarding request that yields a count, hiding the spinner on the
 * main dispatcher in both branches. An error is additionally logged to Crashlytics and changes
 * nothing else.
 */
package app.onboarding5

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.botconfig.TradingBotConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OnboardingSkipCallback(private val fragment: OnboardingExchangeFragment) : (Int?, HopperAPIError?) -> Unit {
    override fun invoke(count: Int?, error: HopperAPIError?) {
        if(error != null){
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                fragment.spinner.visibility = View.GONE
            }
            print(error)
            FirebaseCrashlytics.getInstance().log("Skip Onboarding Error : " + error.errMessage)
            return
        }
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            fragment.spinner.visibility = View.GONE
            // A null count only hides the spinner. Otherwise the count is saved as the config's
            // retryCount before being passed to reloadExchange.
            count?.let {
                TradingBotConfig.getInstance().retryCount = it
                fragment.reloadExchange(it)
            }
        }
    }
}
