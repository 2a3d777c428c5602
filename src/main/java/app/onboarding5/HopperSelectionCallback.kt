/*
 * Handles the reply to fetching a hopper and moves onboarding on to the fast-connect screen. An
 * error hides the spinner, records the message in Crashlytics and stops before any navigation.
 * Otherwise a non-null hopper is stored in the shared HopperSession before the screen opens.
 */
package app.onboarding5

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.mellavel.screens.tutorial.onboarding.fast_connect_webview.FastConnectActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class HopperSelectionCallback(private val fragment: OnboardingExchangeFragment) : (unnamed.Hopper?, HopperAPIError?) -> Unit {
    override fun invoke(hopper: unnamed.Hopper?, error: HopperAPIError?) {
        if(error != null){
            fragment.spinner.visibility = View.GONE
            print(error)
            FirebaseCrashlytics.getInstance().log("GetAndSelect Error : " + error.errMessage)
            return
        }
        hopper?.let {
            app.analytics.HopperSession.getInstance().setHopper(it)
        }
        // The activity is started even when hopper is null, with fast_api_from set to onboarding.
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            fragment.spinner.visibility = View.GONE
            val intent = Intent(fragment.context, FastConnectActivity::class.java)
            intent.putExtra("fast_api_from", "onboarding")
            val context = fragment.context ?: fragment.requireContext()
            context.startActivity(intent)
        }
    }
}
