package com.mellavel.screens.tutorial.onboarding.main_screen

import androidx.lifecycle.Observer
import dialog.DialogResult
import dialog.DialogType
import alert.AlertDialogManager
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct
import pelmelix.android.sdk.API.Purchase.General.HopperAPIPurchaseResponse
import pelmelix.android.sdk.PelmelixPurchase
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession

class OnboardingMainScreen {
    private fun fetchProducts(productType: Ref.ObjectRef<String>, screen: OnboardingMainScreen){
        val listener = object : GetStoreProductsCallback {
            override fun onReceived(storeProducts: List<StoreProduct>) {
            }

            override fun onError(error: PurchasesError) {
            }
        }
        // Only the single identifier held in productType is requested.
        Purchases.sharedInstance.getProducts(listOf(productType.element), listener)
    }

    private fun startPurchase(productIdentifier: Ref.ObjectRef<String>, surveyKey: String?, screen: OnboardingMainScreen, subscriptionValue: Ref.ObjectRef<String>, mainSurveyChoice: Ref.ObjectRef<String>
    ){
        PelmelixPurchase.purchaseIAP(
            productIdentifier.element,
            null,
            HopperSession.accessor.getInstance().getCurrentHopper()?.id ?: "",
            surveyKey
        ) { response, error ->
            PurchaseCallback2(screen, subscriptionValue, surveyKey, mainSurveyChoice)(response, error)
        }
    }

    /**
     * The ObjectRef values are read when the callback runs, not when the purchase starts.
     */
    class PurchaseCallback2(private val screen: OnboardingMainScreen, private val subscriptionValue: Ref.ObjectRef<String>, private val surveyKey: String?, private val mainSurveyChoice: Ref.ObjectRef<String>): (HopperAPIPurchaseResponse?, HopperAPIError?) -> Unit {
        override fun invoke(hopperAPIPurchaseResponse: HopperAPIPurchaseResponse?, error: HopperAPIError?) {

            // The purchase callback may not arrive on the main thread, so the loader, dialog and
            // screen changes are moved onto it.
            CoroutineScope(Dispatchers.Main).launch {
                // The loader is dismissed first on both paths.
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    // A null error message is logged and shown as an empty string.
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, screen, error.errMessage ?: "", screen.getString(R.string.close), screen.getString(R.string.close), IgnoreResultLambda)
                } else {
                    AnalyticsTracker.getInstance().logEvent("subscription_purchased_success", mapOf("Subscription" to subscriptionValue.element))
                    // The survey key names the custom key and the main survey choice is its value.
                    FirebaseCrashlytics.getInstance().setCustomKey(surveyKey ?: "", mainSurveyChoice.element)
                    screen.showFinalStep()
                }
            }


        }

    }

    // The dialog's result is not used.
    object IgnoreResultLambda : (DialogResult) -> Unit {
        override fun invoke(result: DialogResult) {

        }
    }

    object StringForwarder : (String?) -> Unit {
        override fun invoke(value: String?) {
            // A null value is stored as is.
            TradingBotConfig.getInstance().botName = value
        }
    }

    // Adapts a Kotlin function to a LiveData Observer.
    class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
        override fun onChanged(value: T) {
            function(value)
        }

        override fun getFunctionDelegate(): Function<*> {
            return function
        }

        /**
         * Equality and hash follow the wrapped function, so two wrappers around the same function
         * count as the same observer in hashed or equals-based lookups.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Observer<*> && other is FunctionAdapter) {
                functionDelegate == other.functionDelegate
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }
    }

}
