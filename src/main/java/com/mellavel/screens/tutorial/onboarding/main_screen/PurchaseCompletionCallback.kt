/*
 * Handles a completed store purchase by reading the shared TradingBotConfig and starting follow-up
 * onboarding for each of signal, strategy and copy bot that is set. Because the three checks are
 * independent, more than one path can run for one purchase. The signal and strategy paths each
 * launch an IO coroutine that calls initOnboarding. Only when that returns no error and a nonzero
 * retryCount do they call createOnboardingHopper. On hopper success they store the retryCount in
 * config and call screen.startPurchase with the order id. Failures at either step are sent to
 * Crashlytics as log lines.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import app.botconfig.TradingBotConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Onboarding

/**
 * The screen is the target of startPurchase and createCopyBot once the onboarding steps succeed.
 */
class PurchaseCompletionCallback(val screen: OnboardingMainScreen) : PurchaseCallback {

    override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
        // Config fields are read again inside the later callbacks, so those calls see the values
        // current when they run, not a copy taken here.
        val config = TradingBotConfig.instance
        if (config.signal != null) {
            // Each path launches in its own new CoroutineScope on Dispatchers.IO, so the screen's
            // lifecycle does not cancel this work.
            CoroutineScope(Dispatchers.IO).launch {
                // Falls back to exchange id 5 when no exchange is selected
                PelmelixV2Onboarding.initOnboarding(
                    exchange = config.exchange?.id ?: 5,
                    settingsMap = config.settingsMap ?: hashMapOf(),
                    papermode = config.tradingMode != "real",
                    quoteCurrency = config.quoteCurrency ?: "usdt"
                ) { retryCount, error ->
                    if (error == null && (retryCount ?: 0) != 0) {
                        // Reached only when initOnboarding gives no error and a retryCount that is
                        // neither null nor 0; a null retryCount counts as 0 and goes to the else
                        // branch.
                        PelmelixV2Onboarding.createOnboardingHopper(
                            retryCount = retryCount ?: 0,
                            initialSetupWizard = true,
                            paramsInitialSync = true,
                            paramsSkipped = true,
                            isSignal = true,
                            papermode = config.tradingMode != "real",
                            quoteCurrency = config.quoteCurrency ?: "usdt",
                            signal = config.signal!!.id,
                            strategy = null,
                            null,
                            0
                        ) { signalId, errorHopper ->
                            if (errorHopper != null) {
                                print(errorHopper)
                                FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + errorHopper.errMessage)
                            } else {
                                // retryCount is written into config only after hopper creation
                                // succeeds, and only when it is non-null.
                                retryCount?.let {
                                    config.retryCount = it
                                }
                                // An order id missing from the transaction is passed on as an
                                // empty string.
                                screen.startPurchase(
                                    orderId = storeTransaction.orderId ?: "",
                                    retryCount = retryCount ?: 0
                                )
                            }
                        }
                    } else {
                        // Also covers a success with retryCount 0 or null: error is then null, so
                        // the logged line ends in "null".
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Skip Onboarding Error : " + error?.errMessage)
                    }
                }
            }
        }
        // Same sequence as the signal path, but the hopper gets no signal and takes riskLevel as
        // its strategy, with "low" when riskLevel is null.
        if (config.strategy != null) {
            CoroutineScope(Dispatchers.IO).launch {
                // Falls back to exchange id 5 when no exchange is selected
                PelmelixV2Onboarding.initOnboarding(
                    exchange = config.exchange?.id ?: 5,
                    settingsMap = config.settingsMap ?: hashMapOf(),
                    papermode = config.tradingMode != "real",
                    quoteCurrency = config.quoteCurrency ?: "usdt"
                ) { retryCount, error ->
                    if (error == null && (retryCount ?: 0) != 0) {
                        PelmelixV2Onboarding.createOnboardingHopper(
                            retryCount = retryCount ?: 0,
                            initialSetupWizard = true,
                            paramsInitialSync = true,
                            paramsSkipped = true,
                            isSignal = true,
                            papermode = config.tradingMode != "real",
                            quoteCurrency = config.quoteCurrency ?: "usdt",
                            signal = null,
                            strategy = config.riskLevel ?: "low",
                            null,
                            0
                        ) { strategyId, errorHopper ->
                            if (errorHopper != null) {
                                // Hopper failure for the strategy path is logged and startPurchase
                                // is not called.
                                print(errorHopper)
                                FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + errorHopper.errMessage)
                            } else {
                                retryCount?.let {
                                    config.retryCount = it
                                }
                                screen.startPurchase(
                                    orderId = storeTransaction.orderId ?: "",
                                    retryCount = retryCount ?: 0
                                )
                            }
                        }
                    } else {
                        // As in the signal path, a zero or null retryCount without an error lands
                        // here too.
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Skip Onboarding Error : " + error?.errMessage)
                    }
                }
            }
        }
        // Runs on the callback's thread right away and does not wait for the coroutines launched
        // above.
        if (config.copyBot != null) {
            screen.createCopyBot()
        }
    }

    override fun onError(error: PurchasesError, userCancelled: Boolean) {

    }
}
