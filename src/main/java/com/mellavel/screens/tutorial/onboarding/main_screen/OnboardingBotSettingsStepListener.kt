/*
 * Reacts to the bot settings steps. Finishing settings or signals takes the screen back to its
 * summary step. Choosing a copy bot starts an onboarding on an IO coroutine from the shared
 * config, and on success stores the returned hopper id on the screen and config before creating
 * the copy bot.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import app.bots.setup.BotSettingsStepListener
import app.botconfig.TradingBotConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Onboarding

class OnboardingBotSettingsStepListener(private val screen: OnboardingMainScreen) : BotSettingsStepListener {
    override fun onBotSettingsDone() {
        screen.showSummaryStepFromBack()
    }

    override fun onCopyBotChosen() {
        // Nothing happens unless a copy bot has already been picked in the config.
        if (TradingBotConfig.instance.copyBot != null) {
            CoroutineScope(Dispatchers.IO).launch {
                // If the exchange, coin settings or quote currency are missing, the code uses
                // exchange id 5, an empty map and usdt.
                val exchangeId: Int = TradingBotConfig.instance.exchange?.id ?: 5
                val coinsMap: HashMap<String, Any?> = TradingBotConfig.instance.settingsMap ?: HashMap()
                // Anything other than the "real" trading mode is sent as a simulated setup
                val origin = TradingBotConfig.instance.tradingMode != "real"
                val quoteCurrency = TradingBotConfig.instance.quoteCurrency ?: "usdt"

                PelmelixV2Onboarding.initOnboarding(exchangeId, coinsMap, origin, quoteCurrency) { hopperId, error ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance().log("Skip Onboarding Error : ${error.errMessage}")
                    } else {
                        // A null hopper id is stored as 0. On error no step changes and only a log
                        // line is written.
                        screen.selectedStep = hopperId ?: 0
                        TradingBotConfig.instance.retryCount = screen.selectedStep
                        screen.createCopyBot()
                    }
                }
            }
        }
    }

    override fun onSignalsDone() {
        screen.showSummaryStepFromBack()
    }
}
