/*
 * Turns the bot name held in the shared trading bot config into a bot type label on the screen's
 * view model, then opens the onboarding step that type needs.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import listeners.BotTypeListener
import app.botconfig.TradingBotConfig
import com.mellavel.R

class BotTypeSelectionListener(private val screen: OnboardingMainScreen) : BotTypeListener {
    override fun onBotTypeSelected() {
        val botType = TradingBotConfig.instance.botName ?: "Copy Bot"
        // Names are compared to localized string resources, so any name that matches none of the
        // three is handled as a copy bot.
        when {
            botType == screen.getString(R.string.follow_signals) -> {
                screen.viewModel.setBotType("Trading signals")
                screen.showSummaryStep()
            }
            botType == screen.getString(R.string.trading_bot) -> {
                screen.viewModel.setBotType("Trading bot")
                screen.showBotSettingsStep()
            }
            botType == screen.getString(R.string.portfolio_bot) -> {
                screen.viewModel.setBotType("Portfolio bot")
                screen.showBotSettingsStep()
            }
            else -> {
                screen.viewModel.setBotType("Copy Bot")
                screen.showCopyBotStep()
            }
        }
    }
}
