/*
 * Shows a scrollable menu of hopper setting groups and sends each tapped row to its edit screen,
 * passing the hopper id as the "hopper_id" extra. Before opening most of those screens it copies
 * the matching fields of the config held by HopperConfigStore into that store's shared params map.
 * Where the config or a field is null it puts "" or "0" instead, so the setting values travel
 * through that map and not through the intent. onCreate binds views, builds the list and listeners
 * and reads the hopper id and name. onStart then refetches the config for that id into the store
 * each time the screen becomes visible. The create button logs an event, shows a success dialog
 * and, from that dialog's callback, resets HopperSession and restarts at the main tab screen in a
 * fresh task.
 */
package com.mellavel.screens.create_hopper.advanced_configuration

import app.hopper.positions2.HopperCellAdapter
import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.auto_close.PositionsEditHopperAutoCloseActivity
import com.mellavel.screens.edit_hopper.base_config.basic_settings.hopper_name.PositionsEditHopperName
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
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import app.model3.AdvancedConfigMenuItem
import recyclertouch.RecyclerTouchListener
import app.session.ExchangeSession
import config.HopperConfigStore
import unnamed.PelmelixHopper

/**
 * The click handlers read hopperId and hopperName when a row is tapped, not when they are
 * registered. Config values are read from HopperConfigStore on each tap, so a tap after a later
 * fetch sees the newer config.
 */
class CreateHopperAdvancedConfigurationActivity : BaseActivity() {
    /**
     * All five views are assigned in bindViews; because they are lateinit, touching any of them
     * before bindViews has run throws UninitializedPropertyAccessException.
     */
    lateinit var recycler: RecyclerView
    lateinit var topTitleText: TextView
    lateinit var title: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var createHopperButton: Button

    /**
     * Both start as "" and loadIntentExtras overwrites them with non-null values, so after
     * onCreate neither is null even though the type allows it; fetchHopperConfig treats "" as "no
     * hopper id".
     */
    var hopperName: String? = ""
    var hopperId: String? = ""

    /**
     * Takes a View only so it matches View.OnClickListener and can be passed as a method
     * reference; finishing simply pops this screen and returns to whatever activity is below it in
     * the task.
     */
    private fun onBackClicked(view: View) {
        this.finish()
    }

    /**
     * Sends no request of its own in the shown code: it logs the success event and shows a success
     * dialog, and all state changes and navigation happen inside the lambda handed to
     * AlertDialogManager.
     */
    private fun onCreateHopperClicked(view: View) {
        // Uses the main dispatcher because the dialog and the activity start must run on the UI
        // thread; this scope has no parent job, so it is not cancelled when the activity is
        // destroyed.
        CoroutineScope(Dispatchers.Main).launch {
            AnalyticsTracker.getInstance().logEvent("hopper_created_success", null)

            // The trailing lambda is passed to AlertDialogManager as its callback; the session
            // reset and restart below run only when that manager invokes it, not when show
            // returns.
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS,
                this@CreateHopperAdvancedConfigurationActivity,
                "New hopper is successfully created",
                "OK", null
            ) {
                // The session is updated before startActivity, so the main tab screen started next
                // already sees isWalletReady as true and no current hopper.
                HopperSession.getInstance().isWalletReady = true
                HopperSession.getInstance().hopper = null
                val intent = Intent(
                    this@CreateHopperAdvancedConfigurationActivity,
                    TabBarMainActivity::class.java
                )
                // NEW_TASK combined with CLEAR_TASK finishes every activity in the current task,
                // including this screen and any edit screens reordered behind it. Back from the
                // main tab screen therefore cannot return into the creation flow.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
            }
        }
    }

    /**
     * Wires the back and create buttons plus the row tap handler; it dereferences the lateinit
     * views, so it must run after bindViews, and the recycler must hold its adapter for positions
     * to mean anything.
     */
    fun setupListeners() {
        backButton.setOnClickListener(this::onBackClicked)
        createHopperButton.setOnClickListener(this::onCreateHopperClicked)
        recycler.addOnItemTouchListener(
            RecyclerTouchListener(
                this,
                recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    // The reported position is matched against the order of buildMenuItems: 0
                    // general, 1 hopper name, 2 exchange settings, 3 notification, 4 buying, 5
                    // buying settings, 6 coins and amounts, 7 strategy, 8 trailing stop buy, 9
                    // selling, 10 sell settings, 11 sell strategy, 12 stop loss, 13 trailing stop
                    // loss, 14 auto close, 15 shorting, 16 dollar cost average. Inserting or
                    // removing an entry there shifts every later case here.
                    override fun onItemClick(view: View?, position: Int) {
                        // Positions 0, 4 and 9 have no branch, so tapping them does nothing. Every
                        // branch logs an analytics event and builds an explicit intent with
                        // FLAG_ACTIVITY_REORDER_TO_FRONT. Every branch but the name one seeds
                        // params from the current config; each then attaches hopper_id and starts
                        // the screen, with params written before startActivity.
                        when (position) {
                            //HOPPER NAME
                            1 -> {
                                // The name branch is the only one that writes nothing to
                                // HopperConfigStore params; it hands the current name over as an
                                // intent extra instead.
                                AnalyticsTracker.getInstance().logEvent("hopper_name_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperName::class.java
                                    )
                                // With REORDER_TO_FRONT, an instance of the target activity
                                // already in this task is brought forward and reused instead of a
                                // second copy being stacked on top.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // hopperName comes from ExchangeSession via loadIntentExtras, not
                                // from the fetched config. The id goes out under the key
                                // "hopper_id", while this screen read its own id from "hopperId".
                                intent.putExtra("name", hopperName)
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //EXCHANGE SETTINGS
                            2 -> {
                                AnalyticsTracker.getInstance().logEvent("exchange_settings_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperExhangeSettingsActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // getConfig() is called anew for each key. If it returns null, all
                                // eight exchange keys are written as "". Because put replaces any
                                // earlier entry, values left in params from a previous visit are
                                // overwritten and not kept.
                                HopperConfigStore.getInstance().getParams().put(
                                    "exchange",
                                    HopperConfigStore.getInstance().getConfig()?.exchange ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "paper_trading",
                                    HopperConfigStore.getInstance().getConfig()?.paper_trading ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "api_key",
                                    HopperConfigStore.getInstance().getConfig()?.api_key ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "api_secret",
                                    HopperConfigStore.getInstance().getConfig()?.api_secret ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "api_passphrase",
                                    HopperConfigStore.getInstance().getConfig()?.api_passphrase ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "extra_api_key",
                                    HopperConfigStore.getInstance().getConfig()?.extra_api_key ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "extra_api_secret",
                                    HopperConfigStore.getInstance().getConfig()?.extra_api_secret ?: ""
                                )
                                // gdax_post_only falls back to "" like the other exchange keys;
                                // only the values the config itself holds reach the edit screen.
                                HopperConfigStore.getInstance().getParams().put(
                                    "gdax_post_only",
                                    HopperConfigStore.getInstance().getConfig()?.gdax_post_only ?: ""
                                )
                                // The exchange values are in params, not in the intent; the intent
                                // carries only the id, and it is "" when no id was supplied.
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //NOTIFICATION
                            3 -> {
                                // Same event-then-seed pattern as the other branches, with only
                                // the three email flags copied.
                                AnalyticsTracker.getInstance().logEvent("notifications_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionEditHopperNotificationActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // All three notification flags fall back to "" when the config or
                                // the field is null, so an unloaded config yields three empty
                                // strings.
                                HopperConfigStore.getInstance().getParams().put(
                                    "send_trade_email",
                                    HopperConfigStore.getInstance().getConfig()?.send_trade_email ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "send_trade_error_email",
                                    HopperConfigStore.getInstance().getConfig()?.send_trade_error_email ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "send_cancelled_email",
                                    HopperConfigStore.getInstance().getConfig()?.send_cancelled_email ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //BUYING SETTINGS
                            5 -> {
                                // Copies sixteen buying keys; the fallbacks decide what the edit
                                // screen finds in params before any config has been fetched.
                                AnalyticsTracker.getInstance().logEvent("buying_settings_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperBuySettingsActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // Every buying key in this branch falls back to "" except
                                // cooldown, whose fallback is "0".
                                HopperConfigStore.getInstance().getParams().put(
                                    "buy_order_type",
                                    HopperConfigStore.getInstance().getConfig()?.buy_order_type ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "bid_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.bid_percentage ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "bid_percentage_type",
                                    HopperConfigStore.getInstance().getConfig()?.bid_percentage_type ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "max_open_time_buy",
                                    HopperConfigStore.getInstance().getConfig()?.max_open_time_buy ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "max_open_positions",
                                    HopperConfigStore.getInstance().getConfig()?.max_open_positions ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "max_open_positions_per_coin",
                                    HopperConfigStore.getInstance().getConfig()?.max_open_positions_per_coin ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "one_open_order",
                                    HopperConfigStore.getInstance().getConfig()?.one_open_order ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "only_when_positive",
                                    HopperConfigStore.getInstance().getConfig()?.only_when_positive ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "only_when_positive_time",
                                    HopperConfigStore.getInstance().getConfig()?.only_when_positive_time ?: ""
                                )
                                // cooldown is the one buying key whose fallback is "0". With no
                                // config loaded it reads "0", while cooldown_when and
                                // cooldown_count read "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "cooldown",
                                    HopperConfigStore.getInstance().getConfig()?.cooldown ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "cooldown_when",
                                    HopperConfigStore.getInstance().getConfig()?.cooldown_when ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "cooldown_count",
                                    HopperConfigStore.getInstance().getConfig()?.cooldown_count ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "cooldown_val",
                                    HopperConfigStore.getInstance().getConfig()?.cooldown_var ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "only_when_new",
                                    HopperConfigStore.getInstance().getConfig()?.only_when_new ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "only_when_new_range",
                                    HopperConfigStore.getInstance().getConfig()?.only_when_new_range ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_merge_positions",
                                    HopperConfigStore.getInstance().getConfig()?.auto_merge_positions ?: ""
                                )

                                // The id is attached after all params are written; reordering
                                // these statements is harmless as long as everything happens
                                // before startActivity.
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //COINS AND AMOUNTS
                            6 -> {
                                // Copies six coin and amount keys into params before opening the
                                // coins screen.
                                AnalyticsTracker.getInstance().logEvent("coins_and_amounts_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperCoinsAndAmountsActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                HopperConfigStore.getInstance().getParams().put(
                                    "collect_currency",
                                    HopperConfigStore.getInstance().getConfig()?.collect_currency ?: ""
                                )
                                // allowed_coins is a collection flattened with "||" as separator:
                                // a config list of ["BTC", "ETH"] becomes "BTC||ETH", an empty
                                // list gives "", and a null config or list also gives "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "allowed_coins",
                                    HopperConfigStore.getInstance().getConfig()?.allowed_coins?.joinToString("||") ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "perc_buy_amount",
                                    HopperConfigStore.getInstance().getConfig()?.perc_buy_amount ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "min_buy_amount",
                                    HopperConfigStore.getInstance().getConfig()?.min_buy_amount ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "min_buy_amount_force",
                                    HopperConfigStore.getInstance().getConfig()?.min_buy_amount_force ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "max_amount_allocated",
                                    HopperConfigStore.getInstance().getConfig()?.max_amount_allocated ?: ""
                                )

                                // As in the other branches, only the id rides on the intent; the
                                // six values above wait in params.
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //STRATEGY
                            7 -> {
                                // Unlike the other branches, this one creates the intent without
                                // flags and adds REORDER_TO_FRONT only after the extra. Flags and
                                // extras are independent, so the launched screen behaves the same.
                                AnalyticsTracker.getInstance().logEvent("strategy_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperStrategyActivity::class.java
                                    )

                                // All six strategy keys fall back to "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "strategy",
                                    HopperConfigStore.getInstance().getConfig()?.strategy ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "num_targets_per_buy",
                                    HopperConfigStore.getInstance().getConfig()?.num_targets_per_buy ?: ""
                                )
                                // These four keys are filled from camelCase config fields
                                // (minBuyScore, minSellScore, buyScoreCorrected,
                                // sellScoreCorrected), while the params keys themselves are
                                // snake_case.
                                HopperConfigStore.getInstance().getParams().put(
                                    "min_buy_score",
                                    HopperConfigStore.getInstance().getConfig()?.minBuyScore ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "min_sell_score",
                                    HopperConfigStore.getInstance().getConfig()?.minSellScore ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "buy_score_corrected",
                                    HopperConfigStore.getInstance().getConfig()?.buyScoreCorrected ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "sell_score_corrected",
                                    HopperConfigStore.getInstance().getConfig()?.sellScoreCorrected ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //TRAILING STOP FOR BUY
                            8 -> {
                                // Copies the trailing buy switch and its percentage.
                                AnalyticsTracker.getInstance().logEvent("trailing_stop_buy_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperTrailingStopBuyActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // trailing_buy falls back to "0" and trailing_buy_percentage to
                                // "". With no config both keys are still written, one as "0" and
                                // one as "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "trailing_buy",
                                    HopperConfigStore.getInstance().getConfig()?.trailing_buy ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "trailing_buy_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.trailing_buy_percentage ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //SELL SETTINGS
                            10 -> {
                                // Copies five sell keys.
                                AnalyticsTracker.getInstance().logEvent("sell_settings_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperSellSettingsActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // Every sell settings key here falls back to "" when the config or
                                // field is null.
                                HopperConfigStore.getInstance().getParams().put(
                                    "set_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.set_percentage ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "sell_order_type",
                                    HopperConfigStore.getInstance().getConfig()?.sell_order_type ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "max_open_time",
                                    HopperConfigStore.getInstance().getConfig()?.max_open_time ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "ask_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.ask_percentage ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "ask_percentage_type",
                                    HopperConfigStore.getInstance().getConfig()?.ask_percentage_type ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //SELL STRATEGY
                            11 -> {
                                // The sell strategy branch is the only one that converts config
                                // values with toString.
                                AnalyticsTracker.getInstance().logEvent("sell_strategy_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperSellStrategy::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // sell_with_strategy and hold_assets fall back to "0", like the
                                // other switch-style keys elsewhere in this file.
                                HopperConfigStore.getInstance().getParams().put(
                                    "sell_with_strategy",
                                    HopperConfigStore.getInstance().getConfig()?.sell_with_strategy ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "hold_assets",
                                    HopperConfigStore.getInstance().getConfig()?.hold_assets ?: "0"
                                )
                                // Whatever the config field holds is turned into text: a value of
                                // 5 becomes "5", and a null config or field first becomes the
                                // integer 0 and then "0", so this key is never "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "strategy_sell_in_profit",
                                    (HopperConfigStore.getInstance().getConfig()?.strategy_sell_in_profit ?: 0).toString()
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "strategy_sell_in_profit_percentage",
                                    (HopperConfigStore.getInstance().getConfig()?.strategy_sell_in_profit_percentage ?: 0).toString()
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //STOP LOSS
                            12 -> {
                                // Copies the stop loss switch and its percentage.
                                AnalyticsTracker.getInstance().logEvent("stop_loss_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperStopLossActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // stop_loss falls back to "0" and stop_loss_percentage to "",
                                // matching the trailing buy pair.
                                HopperConfigStore.getInstance().getParams().put(
                                    "stop_loss",
                                    HopperConfigStore.getInstance().getConfig()?.stop_loss ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "stop_loss_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.stop_loss_percentage ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //TRAILING STOP LOSS
                            13 -> {
                                // Copies six trailing stop loss keys.
                                AnalyticsTracker.getInstance().logEvent("trailing_stop_loss_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperTrailingStopLossActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // Of the six keys, stop_loss_trailing_percentage and
                                // stop_loss_trailing_arm fall back to ""; the other four fall back
                                // to "0".
                                HopperConfigStore.getInstance().getParams().put(
                                    "stop_loss_trailing",
                                    HopperConfigStore.getInstance().getConfig()?.stop_loss_trailing ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "stop_loss_trailing_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.stop_loss_trailing_percentage ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "stop_loss_trailing_arm",
                                    HopperConfigStore.getInstance().getConfig()?.stop_loss_trailing_arm ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "stop_loss_trailing_only",
                                    HopperConfigStore.getInstance().getConfig()?.stop_loss_trailing_only ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "trailing_stop_loss_reset",
                                    HopperConfigStore.getInstance().getConfig()?.trailing_stop_loss_reset ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "trailing_stop_loss_profit",
                                    HopperConfigStore.getInstance().getConfig()?.trailing_stop_loss_profit ?: "0"
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //AUTO CLOSE POSITONS
                            14 -> {
                                // Copies the auto close switch and its time.
                                AnalyticsTracker.getInstance().logEvent("auto_close_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperAutoCloseActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // auto_close_positions falls back to "0" and
                                // auto_close_positions_time to "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_close_positions",
                                    HopperConfigStore.getInstance().getConfig()?.auto_close_positions ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_close_positions_time",
                                    HopperConfigStore.getInstance().getConfig()?.auto_close_positions_time ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //SHORTING SETTINGS
                            15 -> {
                                // Copies nineteen shorting keys; this is the largest group.
                                AnalyticsTracker.getInstance().logEvent("shorting_settings_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperShortingSettingsActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // Every one of the nineteen shorting keys falls back to "0",
                                // including the percentage and time fields, unlike the long-side
                                // stop loss and auto close time keys, which fall back to "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_reset_position",
                                    HopperConfigStore.getInstance().getConfig()?.short_reset_position ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_restore_position",
                                    HopperConfigStore.getInstance().getConfig()?.short_restore_position ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "automatic_shorting",
                                    HopperConfigStore.getInstance().getConfig()?.automatic_shorting ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_sell_with_strategy",
                                    HopperConfigStore.getInstance().getConfig()?.short_sell_with_strategy ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_buy_with_strategy",
                                    HopperConfigStore.getInstance().getConfig()?.short_buy_with_strategy ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_always",
                                    HopperConfigStore.getInstance().getConfig()?.short_always ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_use_actual_profit",
                                    HopperConfigStore.getInstance().getConfig()?.short_use_actual_profit ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_stop_loss_trailing",
                                    HopperConfigStore.getInstance().getConfig()?.short_stop_loss_trailing ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_stop_loss_trailing_only",
                                    HopperConfigStore.getInstance().getConfig()?.short_stop_loss_trailing_only ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_auto_close_positions",
                                    HopperConfigStore.getInstance().getConfig()?.short_auto_close_positions ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_auto_remove_positions",
                                    HopperConfigStore.getInstance().getConfig()?.short_auto_remove_positions ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_remove_on_loss",
                                    HopperConfigStore.getInstance().getConfig()?.short_remove_on_loss ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_ignore_max_pos",
                                    HopperConfigStore.getInstance().getConfig()?.short_ignore_max_pos ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "max_open_short_positions",
                                    HopperConfigStore.getInstance().getConfig()?.max_open_short_positions ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_percentage_profit",
                                    HopperConfigStore.getInstance().getConfig()?.short_percentage_profit ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_stop_loss_trailing_arm",
                                    HopperConfigStore.getInstance().getConfig()?.short_stop_loss_trailing_arm ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_stop_loss_trailing_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.short_stop_loss_trailing_percentage ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_auto_close_positions_time",
                                    HopperConfigStore.getInstance().getConfig()?.short_auto_close_positions_time ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "short_auto_remove_positions_time",
                                    HopperConfigStore.getInstance().getConfig()?.short_auto_remove_positions_time ?: "0"
                                )
                                // Shorting values stay in params; the intent again holds only the
                                // id.
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                            //DOLLAR COST AVARAGE
                            16 -> {
                                // Copies eight dollar cost average keys.
                                AnalyticsTracker.getInstance().logEvent("DCA_selected_create_hopper_advanced_configuration", null)
                                val intent =
                                    Intent(
                                        this@CreateHopperAdvancedConfigurationActivity,
                                        PositionsEditHopperDollarCostAverageActivity::class.java
                                    )
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                // auto_dca falls back to "0"; the other seven DCA keys fall back
                                // to "".
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca ?: "0"
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "dca_order_type",
                                    HopperConfigStore.getInstance().getConfig()?.dca_order_type ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca_time",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca_time ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca_max",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca_max ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca_percentage",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca_percentage ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca_strategy",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca_strategy ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca_size",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca_size ?: ""
                                )
                                HopperConfigStore.getInstance().getParams().put(
                                    "auto_dca_size_custom",
                                    HopperConfigStore.getInstance().getConfig()?.auto_dca_size_custom ?: ""
                                )
                                intent.putExtra("hopper_id", hopperId)
                                this@CreateHopperAdvancedConfigurationActivity.startActivity(intent)
                            }
                        }
                    }

                    // Long presses on any row are ignored; the body is empty.
                    override fun onItemLongPress(view: View?, position: Int) {

                    }
                }
            )
        )

    }

    /**
     * Builds the list once. The list layout is vertical and the adapter is the only place the rows
     * come from, so the position mapping in setupListeners depends on buildMenuItems alone.
     */
    fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        // The rows come from string resources only and are not rebuilt in onStart, so a newly
        // fetched config changes what the edit screens find in params but never the labels here.
        val menuListAdapter = HopperCellAdapter(this, buildMenuItems())
        recycler.adapter = menuListAdapter
    }

    /**
     * Looks up the five views by id; the create button is the view whose id ends in NextButton.
     * Any id missing from the layout makes findViewById return null, which fails on assignment to
     * these non-null properties.
     */
    fun bindViews() {
        recycler = findViewById(R.id.createHopperManuelConfigurationRecyclerView)
        topTitleText = findViewById(R.id.createHopperManuelConfigurationTopViewTitleText)
        title = findViewById(R.id.createHopperManuelConfigurationTitleText)
        backButton = findViewById(R.id.createHopperManuelConfigurationBackButton)
        createHopperButton = findViewById(R.id.createHopperManuelConfigurationNextButton)
    }

    /**
     * bindViews must come first because setupRecycler and setupListeners dereference the lateinit
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_advanced_configuration_activity)
        bindViews()
        setupRecycler()
        setupListeners()
        // Reading extras after the listeners are set is fine because the listeners read hopperId
        // at tap time. It runs before onStart, which the framework calls only after onCreate, so
        // fetchHopperConfig sees the id.
        loadIntentExtras()
        AnalyticsTracker.getInstance().trackScreen("CreateHopperAdvancedConfigurationScreen")
    }

    /**
     * onStart also runs when the screen comes back after being stopped, for example after an edit
     * screen covered it. The config is therefore refetched after each such return and is not held
     * over from the first visit.
     */
    override fun onStart() {
        super.onStart()
        fetchHopperConfig()
    }

    /**
     * The hopper id comes from the launching intent, while the name comes from ExchangeSession;
     * both are forced to non-null.
     */
    fun loadIntentExtras() {
        // A missing "hopperId" extra becomes "", which makes fetchHopperConfig skip the request
        // entirely.
        hopperId = intent.getStringExtra("hopperId") ?: ""
        hopperName = ExchangeSession.getInstance().name ?: ""
    }

    /**
     * Loads the config for hopperId into HopperConfigStore so that later row taps copy fresh
     * values into params. With an empty id nothing is shown, fetched or changed, and the store
     * keeps whatever config it already had.
     */
    fun fetchHopperConfig() {
        if (hopperId != "") {
            // The loader is shown on the calling thread before the background work starts, and it
            // is dismissed from the callback below.
            LoaderManager.getInstance().showLoader(this)
            // The request is started on the IO dispatcher so the main thread is not blocked while
            // it runs.
            CoroutineScope(Dispatchers.IO).launch {
                // hopperId was already checked to differ from "", and loadIntentExtras never
                // leaves it null, so the elvis fallback here is not reached in practice.
                PelmelixHopper.Companion.getConfig(hopperId ?: "") { config, error ->
                    if (error != null) {
                        // On error the config in the store is left untouched, so later taps copy
                        // whatever it held before. The error goes to standard output and its
                        // errMessage, or "" if null, goes to the Crashlytics log.
                        print(error)
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    } else {
                        // On success the store's config is replaced wholesale with the fetched
                        // one; it is not merged.
                        HopperConfigStore.getInstance().setConfig(config)
                    }
                    // Called after either branch, so the loader shown before the request closes
                    // whether the fetch failed or succeeded.
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }

    /**
     * Returns seventeen entries whose list index is the position handled in setupListeners. Each
     * entry holds a title string, a second string that is "" or simulator_desc, and a number 1, 2
     * or 3 that the adapter receives as given.
     */
    fun buildMenuItems(): ArrayList<AdvancedConfigMenuItem> {
        val menuItems = ArrayList<AdvancedConfigMenuItem>()

        // Index 0; entries with third argument 1 (indexes 0, 4 and 9) have no case in onItemClick.
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.general), "", 1))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.hopper_name), "", 2))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.exchange_settings), "", 2))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.notification), "", 2))

        // Index 4; the buying group that follows takes indexes 5 to 8.
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.buying), "", 1))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.buying_settings), "", 2))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.coins_amounts), "", 2))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.strategy), "", 2))
        // Index 8 is the first entry with a non-empty second string; every entry with third
        // argument 3 also gets simulator_desc.
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.trailing_stop_buy), getString(R.string.simulator_desc), 3))

        // Index 9; the selling group that follows takes indexes 10 to 16, the last being dollar
        // cost average.
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.selling), "", 1))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.sell_settings), "", 2))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.sell_strategy), getString(R.string.simulator_desc), 3))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.stop_loss), getString(R.string.simulator_desc), 3))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.trailing_stop_loss), getString(R.string.simulator_desc), 3))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.auto_close), getString(R.string.simulator_desc), 3))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.shorting_settings), getString(R.string.simulator_desc), 3))
        menuItems.add(AdvancedConfigMenuItem(getString(R.string.dollar_cost_avg), getString(R.string.simulator_desc), 3))

        // The caller hands this list straight to the adapter, so any later change to it must keep
        // the onItemClick cases in step.
        return menuItems
    }
}
