package app.onboarding2

import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.PelmelixV2Onboarding

fun StartOnboardingSuspend(fragment: OnboardingSummaryFragment) {
    val config = TradingBotConfig.instance
    PelmelixV2Onboarding.initOnboarding(config.exchange?.id ?: 5, config.settingsMap, config.tradingMode != "real", config.quoteCurrency ?: "usdt") { hopperId, error ->
        if (error != null) {
            FirebaseCrashlytics.getInstance().log("Skip Onboarding Error : " + error.errMessage)
            enableBotButtonDelayedCoroutine(fragment)
        } else {
            PelmelixV2Onboarding.createOnboardingHopper(hopperId, config.showBanner, config.showHelp, config.showIntro, config.autoSync,
                config.tradingMode != "real", config.quoteCurrency ?: "usdt", null, null, config.portfolioBot?.id?.toInt(), 6) { _, createError ->
                if (createError != null) {
                    FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + createError.errMessage)
                    enableBotButtonDelayedCoroutine(fragment)
                } else {
                    AnalyticsTracker.instance.logEvent2("hopper_created_success", mapOf("exchange" to (config.exchange?.name ?: ""), "botType" to "portfolio_bot", "location" to fragment.getEntryLocation()))
                    fragment.submitSelection(hopperId)
                }
            }
        }
    }
}
