/*
 * Shows the hopper's base configuration menu, where each row opens a settings screen after copying
 * the related fields from the stored config into the shared modified-data map, so the screen it
 * opens starts from the saved values. onCreate inflates the layout, reads the enabled, buy and
 * sell flags from the session and config stores, then wires the click handlers, and onStart calls
 * fetchConfigs each time the screen becomes visible. fetchConfigs fires three background requests,
 * for config, subscription and exchanges, and writes each successful result into HopperSession or
 * HopperConfigStore. All three requests are tied to one CallbackGate whose scheduled block hides
 * the loader. The singletons HopperSession and HopperConfigStore are the state shared with the
 * sub-screens, while this activity itself holds just three boolean flags.
 */
package com.mellavel.screens.edit_hopper.base_config

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.auto_close.PositionsEditHopperAutoCloseActivity
import com.mellavel.screens.edit_hopper.base_config.basic_settings.basic_settings_main.BasicSettingsMainActivity
import com.mellavel.screens.edit_hopper.base_config.buy_settings.PositionsEditHopperBuySettingsActivity
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.PositionsEditHopperCoinsAndAmountsActivity
import com.mellavel.screens.edit_hopper.base_config.dolar_cost_average.PositionsEditHopperDollarCostAverageActivity
import com.mellavel.screens.edit_hopper.base_config.exchange_settings.PositionsEditHopperExhangeSettingsActivity
import com.mellavel.screens.edit_hopper.base_config.notifications.PositionEditHopperNotificationActivity
import com.mellavel.screens.edit_hopper.base_config.sellStrategy.PositionsEditHopperSellStrategy
import com.mellavel.screens.edit_hopper.base_config.sell_settings.PositionsEditHopperSellSettingsActivity
import com.mellavel.screens.edit_hopper.base_config.shorting_settings.PositionsEditHopperShortingSettingsActivity
import com.mellavel.screens.edit_hopper.base_config.stop_loss.PositionsEditHopperStopLossActivity
import com.mellavel.screens.edit_hopper.base_config.strategy.PositionsEditHopperStrategyActivity
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_buy.PositionsEditHopperTrailingStopBuyActivity
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_loss.PositionsEditHopperTrailingStopLossActivity
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import config.HopperConfigStore
import app.auth.LoaderManager
import app.progress.CallbackGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

/**
 * Every click handler below reads HopperConfigStore.getInstance() at click time, so a tap after
 * fetchConfigs has stored its results seeds from the refreshed data, while an earlier tap seeds
 * from whatever the store already held.
 */
class BaseConfigActivity : BaseActivity() {
    /**
     * Hopper-level switch, filled from HopperSession by loadHopperFlags.
     */
    var hopperEnabled = false
    /**
     * True when the config's stop_buying parses to 0; set only by loadHopperFlags.
     */
    var buyEnabled = false
    /**
     * Counterpart of buyEnabled, computed from stop_selling.
     */
    var sellEnabled = false

    /**
     * Carga los flags del hopper y de compra/venta desde el config actual:
     */
    fun loadHopperFlags() {

        // This compares with 1 rather than testing truthiness: enabled 0, enabled 2 and a missing
        // hopper (null == 1) all give false.
        hopperEnabled = HopperSession.getInstance().getHopper()?.enabled == 1
        // A null config or a null stop_buying falls back to "0", so with no data buying counts as
        // enabled, while stop_buying "1" gives 1 == 0, which is false. A value that isn't an
        // integer string makes toInt throw NumberFormatException here, inside onCreate.
        buyEnabled =
            (HopperConfigStore.getInstance().getDataConfig()?.stop_buying ?: "0").toInt() == 0
        // Same rule as buyEnabled: stop_selling "0" or missing gives true, and "1" gives false.
        sellEnabled =
            (HopperConfigStore.getInstance().getDataConfig()?.stop_selling ?: "0").toInt() == 0
    }

    /**
     * Obtiene todo lo que necesita ser utilizado en estas vistas:
     */
    fun fetchConfigs() {
        // One gate is shared by all three requests. Each acquire below is paired with exactly one
        // release in that request's callback, on both the error and success paths, and the loader
        // dismissal is handed to the gate's schedule after all three acquires have run.
        val lock = CallbackGate()
        // The loader is shown on the calling thread before any request starts, and only the block
        // scheduled at the end hides it.
        LoaderManager.getInstance().showLoader(this)

        // Acquire runs on this thread before the coroutine launches, so it always precedes its
        // matching release, whichever order the three callbacks return in.
        lock.acquire()
        // Each request gets its own new scope on the IO dispatcher, so the three run independently
        // and their callbacks may complete in any order.
        CoroutineScope(Dispatchers.IO).launch {
            // With no hopper in the session, the id falls back to an empty string and the request
            // is still made.
            PelmelixHopper.getConfig(
                hopperId = HopperSession.getInstance().getHopper()?.id ?: ""
            ) { result, err ->
                if (err != null) {
                    //Error:
                    System.out.print(err)
                    // A failure is logged to Crashlytics with the error's errMessage, and neither
                    // store's config is replaced, so the sub-screens keep reading the previous
                    // data.
                    FirebaseCrashlytics.getInstance()
                        .log("Get Config Edit Hopper ${err.errMessage}")
                } else {
                    //Exitoso: Guardar
                    HopperSession.getInstance().setConfig(result)
                    // The same result goes into both singletons, and the click handlers below read
                    // theirs through HopperConfigStore.getDataConfig.
                    HopperConfigStore.getInstance().setConfig(result)
                }
                // Release sits outside the if/else, so it runs once per callback on both outcomes
                // and matches the acquire above.
                lock.release()
            }
        }

        // Second acquire, for the subscription request, with the same pairing as the config
        // request.
        lock.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // Uses the same empty-string fallback for the hopper id as the config request.
            PelmelixHopper.getSubscription(
                hopperId = HopperSession.getInstance().getHopper()?.id ?: ""
            ) { result, err ->
                if (err != null) {
                    //Error:
                    System.out.print(err)
                    // On failure the stored subscription is left as it was.
                    FirebaseCrashlytics.getInstance()
                        .log("Get Subscription Edit Hopper ${err.errMessage}")
                } else {
                    // Only the success path writes the subscription into the config store.
                    HopperConfigStore.getInstance().setSuscription(result)
                }
                // Released on both paths, like the config request.
                lock.release()
            }
        }

        // Third acquire, for the exchange list.
        lock.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // getExchanges takes no hopper id, so this request does not depend on the session
            // hopper.
            PelmelixExchange.getExchanges() { result, err ->
                if (err != null) {
                    //Error:
                    System.out.print(err)
                    FirebaseCrashlytics.getInstance()
                        .log("Get Exchange Edit Hopper ${err.errMessage}")
                } else {
                    // toMutableList builds a new mutable list from the result, and a null result
                    // on the success path is stored as an empty list rather than null.
                    HopperConfigStore.getInstance()
                        .setExchanges(result?.toMutableList() ?: mutableListOf())
                }
                // Released on both paths, matching the third acquire.
                lock.release()
            }
        }

        // The block is given to the gate only after all three acquires have run, and all it does
        // is hide the loader.
        lock.schedule {
            // Dismissal is posted to the Main dispatcher because the gate may run this block on
            // whatever thread made the last release, and view work belongs on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

    /**
     * Abre la siguiente ventana
     */
    fun openTabBar() {
        // Opens the tab bar screen as the root of a fresh task.
        val intent = Intent(this, TabBarMainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK clears the existing task before the activity starts,
        // so pressing back from the tab bar does not return to this screen or the screens under
        // it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Looks up each row by id and attaches its click handler, so it must run after setContentView,
     * because findViewById needs the inflated layout. Every row except back and basic settings
     * follows one pattern: log an analytics event, copy a group of config fields into
     * getModifiedData under their API keys, set is_updating to true, and start the target with
     * REORDER_TO_FRONT.
     */
    fun bindButtons() {
        val basicSettingsButton = findViewById<ConstraintLayout>(R.id.basicSettingsButton)
        val basicExchangeSettingsButton =
            findViewById<ConstraintLayout>(R.id.basicExchangeSettingsButton)
        val basicNotificationsButton = findViewById<ConstraintLayout>(R.id.basicNotificationsButton)
        val basicBuySettingsButton = findViewById<ConstraintLayout>(R.id.basicBuySettingsButton)
        val basicCoinsAndAmountsButton =
            findViewById<ConstraintLayout>(R.id.basicCoinsAndAmountsButton)
        val basicStrategyButton = findViewById<ConstraintLayout>(R.id.basicStrategyButton)
        val basicTrailingStopBuyButton =
            findViewById<ConstraintLayout>(R.id.basicTrailingStopBuyButton)
        val basicVelvoNexButton = findViewById<ConstraintLayout>(R.id.basicVelvoNexButton)
        val basicSellStrategyButton = findViewById<ConstraintLayout>(R.id.basicSellStrategyButton)
        val basicStopLossButton = findViewById<ConstraintLayout>(R.id.basicStopLossButton)
        val basicTrailingStopLossButton =
            findViewById<ConstraintLayout>(R.id.basicTrailingStopLossButton)
        val basicAutoCloseButton = findViewById<ConstraintLayout>(R.id.basicAutoCloseButton)
        val basicShortingSettingsButton =
            findViewById<ConstraintLayout>(R.id.basicShortingSettingsButton)
        val basicDcaButton = findViewById<ConstraintLayout>(R.id.basicDcaButton)
        val baseConfigBackButton = findViewById<ConstraintLayout>(R.id.baseConfigBackButton)

        // The back row calls the superclass back handling directly.
        baseConfigBackButton.setOnClickListener {
            super.onBackPressed()
        }
        // Basic settings is the only row that seeds nothing into the modified-data map and sets no
        // is_updating extra. Instead it passes the hopper's name as an extra, which is empty when
        // no hopper is in the session.
        basicSettingsButton.setOnClickListener {
            // Each handler logs its analytics event with a null parameter bundle before
            // navigating.
            AnalyticsTracker.getInstance().logEvent("basic_settings_selected_basic_configuration", null)
            // Open Basic Settings View:
            val intent = Intent(this, BasicSettingsMainActivity::class.java)
            intent.putExtra("name", HopperSession.getInstance().getHopper()?.name ?: "")
            // REORDER_TO_FRONT brings an existing instance of the target in this task to the front
            // instead of creating another, so repeated taps do not stack copies.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicExchangeSettingsButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("exchange_settings_selected_basic_configuration", null)
            // Open Exchange Settings View:
            val intent = Intent(this, PositionsEditHopperExhangeSettingsActivity::class.java)
            // Copies the stored exchange connection fields into the shared map before the screen
            // opens, and any missing value becomes an empty string.
            HopperConfigStore.getInstance().getModifiedData()["exchange"] = HopperConfigStore.getInstance().getDataConfig()?.exchange ?: ""
            HopperConfigStore.getInstance().getModifiedData()["paper_trading"] = HopperConfigStore.getInstance().getDataConfig()?.paper_trading ?: ""
            HopperConfigStore.getInstance().getModifiedData()["api_key"] = HopperConfigStore.getInstance().getDataConfig()?.api_key ?: ""
            HopperConfigStore.getInstance().getModifiedData()["api_secret"] = HopperConfigStore.getInstance().getDataConfig()?.api_secret ?: ""
            HopperConfigStore.getInstance().getModifiedData()["api_passphrase"] = HopperConfigStore.getInstance().getDataConfig()?.api_passphrase ?: ""
            HopperConfigStore.getInstance().getModifiedData()["extra_api_key"] = HopperConfigStore.getInstance().getDataConfig()?.extra_api_key ?: ""
            HopperConfigStore.getInstance().getModifiedData()["extra_api_secret"] = HopperConfigStore.getInstance().getDataConfig()?.extra_api_secret ?: ""
            HopperConfigStore.getInstance().getModifiedData()["gdax_post_only"] = HopperConfigStore.getInstance().getDataConfig()?.gdax_post_only ?: ""
            // The is_updating extra is set to true on every editing screen opened from this menu.
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicNotificationsButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("notification_selected_basic_configuration", null)
            // Open Notifications View:
            val intent = Intent(this, PositionEditHopperNotificationActivity::class.java)
            // Three email flags, each defaulting to an empty string when absent.
            HopperConfigStore.getInstance().getModifiedData()["send_trade_email"] = HopperConfigStore.getInstance().getDataConfig()?.send_trade_email ?: ""
            HopperConfigStore.getInstance().getModifiedData()["send_trade_error_email"] = HopperConfigStore.getInstance().getDataConfig()?.send_trade_error_email ?: ""
            HopperConfigStore.getInstance().getModifiedData()["send_cancelled_email"] = HopperConfigStore.getInstance().getDataConfig()?.send_cancelled_email ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicBuySettingsButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("buy_settings_selected_basic_configuration", null)
            // Open Buy Settings View:
            val intent = Intent(this, PositionsEditHopperBuySettingsActivity::class.java)
            // Sixteen buy fields are seeded here; cooldown alone defaults to "0" and the rest
            // default to empty strings.
            HopperConfigStore.getInstance().getModifiedData()["buy_order_type"] = HopperConfigStore.getInstance().getDataConfig()?.buy_order_type ?: ""
            HopperConfigStore.getInstance().getModifiedData()["bid_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.bid_percentage ?: ""
            HopperConfigStore.getInstance().getModifiedData()["bid_percentage_type"] = HopperConfigStore.getInstance().getDataConfig()?.bid_percentage_type ?: ""
            HopperConfigStore.getInstance().getModifiedData()["max_open_time_buy"] = HopperConfigStore.getInstance().getDataConfig()?.max_open_time_buy ?: ""
            HopperConfigStore.getInstance().getModifiedData()["max_open_positions"] = HopperConfigStore.getInstance().getDataConfig()?.max_open_positions ?: ""
            HopperConfigStore.getInstance().getModifiedData()["max_open_positions_per_coin"] = HopperConfigStore.getInstance().getDataConfig()?.max_open_positions_per_coin ?: ""
            HopperConfigStore.getInstance().getModifiedData()["one_open_order"] = HopperConfigStore.getInstance().getDataConfig()?.one_open_order ?: ""
            HopperConfigStore.getInstance().getModifiedData()["only_when_positive"] = HopperConfigStore.getInstance().getDataConfig()?.only_when_positive ?: ""
            HopperConfigStore.getInstance().getModifiedData()["only_when_positive_time"] = HopperConfigStore.getInstance().getDataConfig()?.only_when_positive_time ?: ""
            HopperConfigStore.getInstance().getModifiedData()["cooldown"] = HopperConfigStore.getInstance().getDataConfig()?.cooldown ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["cooldown_when"] = HopperConfigStore.getInstance().getDataConfig()?.cooldown_when ?: ""
            HopperConfigStore.getInstance().getModifiedData()["cooldown_count"] = HopperConfigStore.getInstance().getDataConfig()?.cooldown_count ?: ""
            // Here the map key is cooldown_val, while the value comes from the config's
            // cooldown_var property.
            HopperConfigStore.getInstance().getModifiedData()["cooldown_val"] = HopperConfigStore.getInstance().getDataConfig()?.cooldown_var ?: ""
            HopperConfigStore.getInstance().getModifiedData()["only_when_new"] = HopperConfigStore.getInstance().getDataConfig()?.only_when_new ?: ""
            HopperConfigStore.getInstance().getModifiedData()["only_when_new_range"] = HopperConfigStore.getInstance().getDataConfig()?.only_when_new_range ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_merge_positions"] = HopperConfigStore.getInstance().getDataConfig()?.auto_merge_positions ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicCoinsAndAmountsButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("coins_and_amounts_selected_basic_configuration", null)
            // Open Coins And Amounts View:
            val intent = Intent(this, PositionsEditHopperCoinsAndAmountsActivity::class.java)
            HopperConfigStore.getInstance().getModifiedData()["collect_currency"] = HopperConfigStore.getInstance().getDataConfig()?.collect_currency ?: ""
            // allowed_coins is a collection flattened into one string joined by "||": a list of
            // BTC and ETH becomes "BTC||ETH", an empty list gives "", and a null list also gives
            // "" through the elvis.
            HopperConfigStore.getInstance().getModifiedData()["allowed_coins"] = HopperConfigStore.getInstance().getDataConfig()?.allowed_coins?.joinToString("||") ?: ""
            HopperConfigStore.getInstance().getModifiedData()["perc_buy_amount"] = HopperConfigStore.getInstance().getDataConfig()?.perc_buy_amount ?: ""
            HopperConfigStore.getInstance().getModifiedData()["min_buy_amount"] = HopperConfigStore.getInstance().getDataConfig()?.min_buy_amount ?: ""
            HopperConfigStore.getInstance().getModifiedData()["min_buy_amount_force"] = HopperConfigStore.getInstance().getDataConfig()?.min_buy_amount_force ?: ""
            HopperConfigStore.getInstance().getModifiedData()["max_amount_allocated"] = HopperConfigStore.getInstance().getDataConfig()?.max_amount_allocated ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicStrategyButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("strategy_selected_basic_configuration", null)
            // Open Strategy View:
            val intent = Intent(this, PositionsEditHopperStrategyActivity::class.java)
            // Six strategy fields, all defaulting to empty strings.
            HopperConfigStore.getInstance().getModifiedData()["strategy"] = HopperConfigStore.getInstance().getDataConfig()?.strategy ?: ""
            HopperConfigStore.getInstance().getModifiedData()["num_targets_per_buy"] = HopperConfigStore.getInstance().getDataConfig()?.num_targets_per_buy ?: ""
            // The map keys are snake_case while these four score properties are camelCase, so
            // minBuyScore lands under min_buy_score.
            HopperConfigStore.getInstance().getModifiedData()["min_buy_score"] = HopperConfigStore.getInstance().getDataConfig()?.minBuyScore ?: ""
            HopperConfigStore.getInstance().getModifiedData()["min_sell_score"] = HopperConfigStore.getInstance().getDataConfig()?.minSellScore ?: ""
            HopperConfigStore.getInstance().getModifiedData()["buy_score_corrected"] = HopperConfigStore.getInstance().getDataConfig()?.buyScoreCorrected ?: ""
            HopperConfigStore.getInstance().getModifiedData()["sell_score_corrected"] = HopperConfigStore.getInstance().getDataConfig()?.sellScoreCorrected ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicTrailingStopBuyButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("trailing_stop_buy_selected_basic_configuration", null)
            // Open Trailing Stop Buy View:
            val intent = Intent(this, PositionsEditHopperTrailingStopBuyActivity::class.java)
            // The toggle trailing_buy defaults to "0" while its percentage defaults to "".
            HopperConfigStore.getInstance().getModifiedData()["trailing_buy"] = HopperConfigStore.getInstance().getDataConfig()?.trailing_buy ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["trailing_buy_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.trailing_buy_percentage ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        // This row opens the sell settings screen and logs the sell settings event, whatever its
        // id says.
        basicVelvoNexButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("sell_settings_selected_basic_configuration", null)
            // Open Sell Settings View:
            val intent = Intent(this, PositionsEditHopperSellSettingsActivity::class.java)
            // All five sell settings fields default to empty strings.
            HopperConfigStore.getInstance().getModifiedData()["set_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.set_percentage ?: ""
            HopperConfigStore.getInstance().getModifiedData()["sell_order_type"] = HopperConfigStore.getInstance().getDataConfig()?.sell_order_type ?: ""
            HopperConfigStore.getInstance().getModifiedData()["max_open_time"] = HopperConfigStore.getInstance().getDataConfig()?.max_open_time ?: ""
            HopperConfigStore.getInstance().getModifiedData()["ask_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.ask_percentage ?: ""
            HopperConfigStore.getInstance().getModifiedData()["ask_percentage_type"] = HopperConfigStore.getInstance().getDataConfig()?.ask_percentage_type ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicSellStrategyButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("sell_strategy_selected_basic_configuration", null)
            // Open Sell Strategy View:
            val intent = Intent(this, PositionsEditHopperSellStrategy::class.java)
            // sell_with_strategy and hold_assets default to "0".
            HopperConfigStore.getInstance().getModifiedData()["sell_with_strategy"] = HopperConfigStore.getInstance().getDataConfig()?.sell_with_strategy ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["hold_assets"] = HopperConfigStore.getInstance().getDataConfig()?.hold_assets ?: "0"
            // These two profit fields go through toString after the elvis, so a null value becomes
            // the number 0 and is stored as "0", while a present value is stored in its toString
            // form.
            HopperConfigStore.getInstance().getModifiedData()["strategy_sell_in_profit"] = (HopperConfigStore.getInstance().getDataConfig()?.strategy_sell_in_profit ?: 0).toString()
            HopperConfigStore.getInstance().getModifiedData()["strategy_sell_in_profit_percentage"] = (HopperConfigStore.getInstance().getDataConfig()?.strategy_sell_in_profit_percentage ?: 0).toString()
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicStopLossButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("stop_loss_selected_basic_configuration", null)
            // Open Stop Loss View:
            val intent = Intent(this, PositionsEditHopperStopLossActivity::class.java)
            // stop_loss defaults to "0", and the percentage and both timeout fields default to "".
            HopperConfigStore.getInstance().getModifiedData()["stop_loss"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_percentage ?: ""
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_timeout_count"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_timeout_count ?: ""
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_timeout_val"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_timeout_val ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicTrailingStopLossButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("trailing_stop_loss_selected_basic_configuration", null)
            // Open Trailing Stop Loss View:
            val intent = Intent(this, PositionsEditHopperTrailingStopLossActivity::class.java)
            // Six trailing stop loss fields: four default to "0", and the percentage and arm
            // fields default to "".
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_trailing"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_trailing ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_trailing_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_trailing_percentage ?: ""
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_trailing_arm"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_trailing_arm ?: ""
            HopperConfigStore.getInstance().getModifiedData()["stop_loss_trailing_only"] = HopperConfigStore.getInstance().getDataConfig()?.stop_loss_trailing_only ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["trailing_stop_loss_reset"] = HopperConfigStore.getInstance().getDataConfig()?.trailing_stop_loss_reset ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["trailing_stop_loss_profit"] = HopperConfigStore.getInstance().getDataConfig()?.trailing_stop_loss_profit ?: "0"
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicAutoCloseButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("auto_close_selected_basic_configuration", null)
            // Open Auto Close View:
            val intent = Intent(this, PositionsEditHopperAutoCloseActivity::class.java)
            // auto_close_positions defaults to "0" and its time defaults to "".
            HopperConfigStore.getInstance().getModifiedData()["auto_close_positions"] = HopperConfigStore.getInstance().getDataConfig()?.auto_close_positions ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["auto_close_positions_time"] = HopperConfigStore.getInstance().getDataConfig()?.auto_close_positions_time ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicShortingSettingsButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("shorting_settings_selected_basic_configuration", null)
            // Open Shorting Settings View:
            val intent = Intent(this, PositionsEditHopperShortingSettingsActivity::class.java)
            // Nineteen shorting fields, and unlike the other groups every one of them defaults to
            // "0", the percentage, count and time values included.
            HopperConfigStore.getInstance().getModifiedData()["short_reset_position"] = HopperConfigStore.getInstance().getDataConfig()?.short_reset_position ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_restore_position"] = HopperConfigStore.getInstance().getDataConfig()?.short_restore_position ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["automatic_shorting"] = HopperConfigStore.getInstance().getDataConfig()?.automatic_shorting ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_sell_with_strategy"] = HopperConfigStore.getInstance().getDataConfig()?.short_sell_with_strategy ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_buy_with_strategy"] = HopperConfigStore.getInstance().getDataConfig()?.short_buy_with_strategy ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_always"] = HopperConfigStore.getInstance().getDataConfig()?.short_always ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_use_actual_profit"] = HopperConfigStore.getInstance().getDataConfig()?.short_use_actual_profit ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_stop_loss_trailing"] = HopperConfigStore.getInstance().getDataConfig()?.short_stop_loss_trailing ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_stop_loss_trailing_only"] = HopperConfigStore.getInstance().getDataConfig()?.short_stop_loss_trailing_only ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_auto_close_positions"] = HopperConfigStore.getInstance().getDataConfig()?.short_auto_close_positions ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_auto_remove_positions"] = HopperConfigStore.getInstance().getDataConfig()?.short_auto_remove_positions ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_remove_on_loss"] = HopperConfigStore.getInstance().getDataConfig()?.short_remove_on_loss ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_ignore_max_pos"] = HopperConfigStore.getInstance().getDataConfig()?.short_ignore_max_pos ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["max_open_short_positions"] = HopperConfigStore.getInstance().getDataConfig()?.max_open_short_positions ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_percentage_profit"] = HopperConfigStore.getInstance().getDataConfig()?.short_percentage_profit ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_stop_loss_trailing_arm"] = HopperConfigStore.getInstance().getDataConfig()?.short_stop_loss_trailing_arm ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_stop_loss_trailing_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.short_stop_loss_trailing_percentage ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_auto_close_positions_time"] = HopperConfigStore.getInstance().getDataConfig()?.short_auto_close_positions_time ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["short_auto_remove_positions_time"] = HopperConfigStore.getInstance().getDataConfig()?.short_auto_remove_positions_time ?: "0"
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
        basicDcaButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("dca_selected_basic_configuration", null)
            // Open DCA View:
            val intent = Intent(this, PositionsEditHopperDollarCostAverageActivity::class.java)
            // auto_dca defaults to "0", and the other seven DCA fields default to "".
            HopperConfigStore.getInstance().getModifiedData()["auto_dca"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca ?: "0"
            HopperConfigStore.getInstance().getModifiedData()["dca_order_type"] = HopperConfigStore.getInstance().getDataConfig()?.dca_order_type ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_dca_time"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca_time ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_dca_max"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca_max ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_dca_percentage"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca_percentage ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_dca_strategy"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca_strategy ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_dca_size"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca_size ?: ""
            HopperConfigStore.getInstance().getModifiedData()["auto_dca_size_custom"] = HopperConfigStore.getInstance().getDataConfig()?.auto_dca_size_custom ?: ""
            intent.putExtra("is_updating", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    /**
     * Order matters here: the layout must be set before bindButtons looks up views, and
     * loadHopperFlags reads the stores as they stand at creation, before fetchConfigs has run in
     * onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_config_activity_layout)
        // The screen view is logged once per creation, not once per visit.
        AnalyticsTracker.getInstance().trackScreen("BaseConfigMainScreen")

        loadHopperFlags()
        bindButtons()
    }

    /**
     * Fetching here rather than in onCreate repeats the three requests every time the activity
     * becomes visible again, for example after returning from a sub-screen, so taps made after
     * they complete seed from the refreshed store.
     */
    override fun onStart() {
        super.onStart()
        fetchConfigs()
    }

}
