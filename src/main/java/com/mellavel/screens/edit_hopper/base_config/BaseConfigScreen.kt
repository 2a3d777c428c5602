/*
 * Shows the hopper's base configuration menu as a two-column grid of section headers and options,
 * and opens a separate editor screen for whichever option is tapped. Each time the screen starts,
 * it launches three background requests for the hopper config, its subscription and the exchange
 * list, and writes the results into the shared HopperConfigStore; the config is also written into
 * HopperSession. A loader stays on screen while these requests run, and the action that dismisses
 * it is handed to a CallbackGate that each request acquires and releases. Before an editor opens,
 * the fields it needs are copied as strings from the stored config into the store's shared
 * edit-values map, with "0" or "" filling in for missing data. Taps are resolved by list position,
 * so the order in buildMenuItems and the position switch in setupRecycler must change together.
 */
package com.mellavel.screens.edit_hopper.base_config

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.baseconfig.BaseConfigAdapter
import app.baseconfig.BaseConfigModel
import config.HopperConfigStore
import app.progress.CallbackGate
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
import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Main base configuration menu with grouped menu items.
 */
class BaseConfigScreen : BaseActivity() {
    /**
     * Both views are lateinit and are only assigned in bindViews. onStart calls bindViews first
     * because bindBackButton and setupRecycler use these views, and reading either one before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView

    /**
     * These three flags are recomputed by refreshToggleState on every onStart from whatever the
     * session and config store hold at that moment.
     */
    var hopperEnabled = false;
    var buyingEnabled = false;
    var sellingEnabled = false;

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // onCreate only inflates the layout. View lookup, data loading and list setup all happen
        // in onStart, so they run again each time the activity becomes visible, for example after
        // the user comes back from one of the editors.
        setContentView(R.layout.activity_base_config_screen)
    }

    @Override
    override fun onStart() {
        super.onStart();

        // The order matters: bindViews must run before bindBackButton and setupRecycler.
        // loadRemoteData only launches its requests and returns, so refreshToggleState and the
        // menu build that follow may still see the store as it was before those requests finish.
        bindViews();
        loadRemoteData()
        refreshToggleState()
        bindBackButton()

        setupRecycler()
    }
    /**
     * A hopper counts as enabled only when enabled == 1; a missing hopper or any other value gives
     * false. Buying and selling count as enabled when the stop_buying or stop_selling string
     * parses to 0, and a missing config or field defaults to "0", so no data reads as enabled. For
     * example, stop_selling "1" gives sellingEnabled false. A value that is not an integer string
     * makes toInt throw NumberFormatException.
     */
    private fun refreshToggleState()
    {
        hopperEnabled = HopperSession.session.getInstance().hopper?.enabled == 1;
        buyingEnabled = (HopperConfigStore.getStore().getConfig()?.stop_buying ?: "0").toInt() == 0;
        sellingEnabled = (HopperConfigStore.getStore().getConfig()?.stop_selling ?: "0").toInt() == 0;
    }
    /**
     * Copies the DCA fields into the shared edit-values map and opens the DCA editor with
     * is_updating set to true. The switches auto_dca and dca_mode fall back to "0" and every other
     * field falls back to "", so a missing config shows the feature off with blank inputs. Values
     * are passed through the store's map, not through intent extras, and keys written earlier by
     * other openers are not cleared here.
     */
    private fun openDollarCostAverage()
    {
        AnalyticsTracker.getInstance().logEvent("dca_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperDollarCostAverageActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["auto_dca"] = config?.auto_dca ?: "0"
        editValues["dca_mode"] = config?.dca_mode ?: "0"

        editValues["dca_order_type"] = config?.dca_order_type ?: ""
        editValues["auto_dca_time"] = config?.auto_dca_time ?: ""
        editValues["auto_dca_max"] = config?.auto_dca_max ?: ""

        // The six percentage slots are copied one by one. An absent slot becomes "" rather than
        // being skipped, so all six keys exist after this call.
        editValues["auto_dca_percentage"] = config?.auto_dca_percentage ?: ""
        editValues["auto_dca_percentage_2"] = config?.auto_dca_percentage_2 ?: ""
        editValues["auto_dca_percentage_3"] = config?.auto_dca_percentage_3 ?: ""
        editValues["auto_dca_percentage_4"] = config?.auto_dca_percentage_4 ?: ""
        editValues["auto_dca_percentage_5"] = config?.auto_dca_percentage_5 ?: ""
        editValues["auto_dca_percentage_6"] = config?.auto_dca_percentage_6 ?: ""

        editValues["auto_dca_strategy"] = config?.auto_dca_strategy ?: ""
        editValues["auto_dca_size"] = config?.auto_dca_size ?: ""
        editValues["auto_dca_size_custom"] = config?.auto_dca_size_custom ?: ""

        intent.putExtra("is_updating", true)
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an editor that is already running in the task to
        // the front instead of starting a second copy. Every opener below uses the same flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    /**
     * Copies the exchange connection fields, including the API key, secret, passphrase and the
     * extra key pair, into the shared edit-values map. Every field falls back to "", so with no
     * config each key written here maps to an empty string.
     */
    private fun openExchangeSettings()
    {
        AnalyticsTracker.getInstance().logEvent("exchange_settings_selected_basic_configuration", null);
        val intent = Intent(this, PositionsEditHopperExhangeSettingsActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["exchange"] = config?.exchange ?: ""
        editValues["paper_trading"] = config?.paper_trading ?: ""
        editValues["api_key"] = config?.api_key ?: ""
        editValues["api_secret"] = config?.api_secret ?: ""
        editValues["api_passphrase"] = config?.api_passphrase ?: ""
        editValues["extra_api_key"] = config?.extra_api_key ?: ""
        editValues["extra_api_secret"] = config?.extra_api_secret ?: ""
        editValues["gdax_post_only"] = config?.gdax_post_only ?: ""
        editValues["api_key_type"] = config?.api_key_type ?: ""
        editValues["fast_api_connected"] = config?.fast_api_connected ?: ""
        editValues["ticker_type"] = config?.ticker_type ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // View type 1 is a category header, 2 is a selectable option
    private fun buildMenuItems(): ArrayList<BaseConfigModel> {
        // Builds 17 entries in a fixed order: headers at positions 0, 4 and 9, and options at 1–3,
        // 5–8 and 10–16. The click switch in setupRecycler dispatches on exactly these positions,
        // so inserting, removing or moving an entry here shifts every later position and must be
        // mirrored there. Headers get an empty description and icon 0.
        val list = ArrayList<BaseConfigModel>()

        list.add(BaseConfigModel(getString(R.string.general), "", 0, 1))

        list.add(BaseConfigModel(getString(R.string.basic_settings), getString(R.string.base_conf_basic_settings_desc), R.drawable.base_conf_settings_icon, 2))

        list.add(BaseConfigModel(getString(R.string.exchange), getString(R.string.base_conf_exchange_desc), R.drawable.base_conf_exchange_icon, 2))
        list.add(BaseConfigModel(getString(R.string.notifications), getString(R.string.base_conf_notifications_desc), R.drawable.base_conf_notifs_icon, 2))

        list.add(BaseConfigModel(getString(R.string.buying), "", 0, 1))

        list.add(BaseConfigModel(getString(R.string.buy_settings), getString(R.string.base_conf_buy_settings_desc), R.drawable.base_conf_buy_settings_icon, 2))
        list.add(BaseConfigModel(getString(R.string.coins_amounts), getString(R.string.base_conf_coins_amounts_desc), R.drawable.base_conf_coins_amounts_icon, 2))
        list.add(BaseConfigModel(getString(R.string.strategy), getString(R.string.base_conf_strategy_desc), R.drawable.base_conf_strat_icon, 2))
        list.add(BaseConfigModel(getString(R.string.trailing_stop_buy), getString(R.string.base_conf_trailing_stop_buy_desc), R.drawable.base_conf_trailing_stop_buy_icon, 2))

        list.add(BaseConfigModel(getString(R.string.selling), "", 0, 1))

        list.add(BaseConfigModel(getString(R.string.sell_settings), getString(R.string.base_conf_sell_settings_desc), R.drawable.base_conf_sell_settings_icon, 2))
        list.add(BaseConfigModel(getString(R.string.sell_strategy), getString(R.string.base_conf_sell_strategy_desc), R.drawable.base_conf_sell_strat_icon, 2))
        list.add(BaseConfigModel(getString(R.string.stop_loss), getString(R.string.base_conf_stop_loss_desc), R.drawable.base_conf_stop_loss_icon, 2))
        list.add(BaseConfigModel(getString(R.string.trailing_stop_loss), getString(R.string.base_conf_trailing_stop_loss_desc), R.drawable.base_conf_trailing_stop_loss_icon, 2))
        list.add(BaseConfigModel(getString(R.string.auto_close), getString(R.string.base_conf_auto_close_desc), R.drawable.base_conf_auto_close_icon, 2))
        list.add(BaseConfigModel(getString(R.string.shorting_settings), getString(R.string.base_conf_shorting_settings_desc), R.drawable.base_conf_shorting_settings_icon, 2))
        list.add(BaseConfigModel(getString(R.string.dca), getString(R.string.base_conf_dca_desc), R.drawable.base_conf_dca_icon, 2))

        return list
    }
    /**
     * The back control only finishes this activity. Because onStart calls this method each time,
     * setOnClickListener replaces the earlier listener rather than adding a second one.
     */
    private fun bindBackButton()
    {
        backButton.setOnClickListener {
            finish();
        }
    }
    /**
     * Called first in onStart; on later starts it looks up the same views from the layout again.
     */
    private fun bindViews() {
        backButton = findViewById(R.id.baseConfigScreenBackButton)
        recycler = findViewById(R.id.baseConfigScreenRecyclerView)
    }
    /**
     * Uses a two-column grid in which headers span both columns and options take one, so options
     * pair up in rows under their header. For example, General's three options give a row of two
     * and then one alone, after which the Buying header starts a new full-width row; Buying's four
     * options fill two rows. A new adapter with a freshly built list is attached on every onStart.
     */
    private fun setupRecycler() {
        val layoutManager = GridLayoutManager(this, 2)
        recycler.layoutManager = layoutManager

        val adapter = BaseConfigAdapter(buildMenuItems())
        recycler.adapter = adapter

        // The lookup depends on the adapter reporting view type 1 for headers, matching the type
        // passed in buildMenuItems. Any other type takes a single column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == 1) {
                    2
                } else {
                    1
                }
            }
        }

        // Positions 0, 4 and 9 are headers and have no branch, so tapping a header does nothing.
        // Every other position opens the editor for the entry built at that index in
        // buildMenuItems.
        adapter.onItemClickListener = { position ->
            when (position) {
                1 -> openBasicSettings()
                2 -> openExchangeSettings()
                3 -> openNotifications()

                5 -> openBuySettings()
                6 -> openCoinsAndAmounts()
                7 -> openStrategy()
                8 -> openTrailingStopBuy()

                10 -> openSellSettings()
                11 -> openSellStrategy()
                12 -> openStopLoss()
                13 -> openTrailingStopLoss()
                14 -> openAutoClose()
                15 -> openShortingSettings()
                16 -> openDollarCostAverage()
            }
        }
    }
    /**
     * auto_close_positions falls back to "0" and its time field to "" when the config or the field
     * is missing.
     */
    fun openAutoClose()
    {
        AnalyticsTracker.getInstance().logEvent("auto_close_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperAutoCloseActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["auto_close_positions"] = config?.auto_close_positions ?: "0"
        editValues["auto_close_positions_time"] = config?.auto_close_positions_time ?: ""
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * Unlike the other openers, this one writes nothing to the edit-values map and sets no
     * is_updating extra. It only passes the hopper name, or "" when no hopper is loaded.
     */
    fun openBasicSettings() {
        AnalyticsTracker.getInstance().logEvent("basic_settings_selected_basic_configuration", null)
        val intent = Intent(this, BasicSettingsMainActivity::class.java)
        intent.putExtra("name", HopperSession.session.getInstance().hopper?.name ?: "")
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * Copies sixteen buy-side fields. cooldown falls back to "0" and all the others fall back to
     * "".
     */
    fun openBuySettings()
    {
        AnalyticsTracker.getInstance().logEvent("buy_settings_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperBuySettingsActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["buy_order_type"] = config?.buy_order_type ?: ""
        editValues["bid_percentage"] = config?.bid_percentage ?: ""
        editValues["bid_percentage_type"] = config?.bid_percentage_type ?: ""
        editValues["max_open_time_buy"] = config?.max_open_time_buy ?: ""
        editValues["max_open_positions"] = config?.max_open_positions ?: ""
        editValues["max_open_positions_per_coin"] = config?.max_open_positions_per_coin ?: ""
        editValues["one_open_order"] = config?.one_open_order ?: ""
        editValues["only_when_positive"] = config?.only_when_positive ?: ""
        editValues["only_when_positive_time"] = config?.only_when_positive_time ?: ""
        editValues["cooldown"] = config?.cooldown ?: "0"
        editValues["cooldown_when"] = config?.cooldown_when ?: ""
        editValues["cooldown_count"] = config?.cooldown_count ?: ""
        editValues["cooldown_val"] = config?.cooldown_var ?: ""
        editValues["only_when_new"] = config?.only_when_new ?: ""
        editValues["only_when_new_range"] = config?.only_when_new_range ?: ""
        editValues["auto_merge_positions"] = config?.auto_merge_positions ?: ""
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * The config exposes the score thresholds as camelCase properties such as minBuyScore, but
     * they are stored under snake_case keys such as min_buy_score.
     */
    fun openStrategy()
    {
        AnalyticsTracker.getInstance().logEvent("strategy_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperStrategyActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["strategy"] = config?.strategy ?: ""
        editValues["num_targets_per_buy"] = config?.num_targets_per_buy ?: ""
        editValues["min_buy_score"] = config?.minBuyScore ?: ""
        editValues["min_sell_score"] = config?.minSellScore ?: ""
        editValues["buy_score_corrected"] = config?.buyScoreCorrected ?: ""
        editValues["sell_score_corrected"] = config?.sellScoreCorrected ?: ""
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * Copies the collect currency, the allowed-coin list and four amount fields, all falling back
     * to "".
     */
    fun openCoinsAndAmounts()
    {
        AnalyticsTracker.getInstance().logEvent("coins_and_amounts_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperCoinsAndAmountsActivity::class.java)

        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["collect_currency"] = config?.collect_currency ?: ""
        // The coin list is flattened with a "||" separator: ["BTC", "ETH"] becomes "BTC||ETH", and
        // a single coin has no separator. An empty list gives "", the same as a missing one, so
        // the two cases look identical in this value.
        editValues["allowed_coins"] = config?.allowed_coins?.joinToString("||") ?: ""

        editValues["perc_buy_amount"] = config?.perc_buy_amount ?: ""
        editValues["min_buy_amount"] = config?.min_buy_amount ?: ""
        editValues["min_buy_amount_force"] = config?.min_buy_amount_force ?: ""
        editValues["max_amount_allocated"] = config?.max_amount_allocated ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    /**
     * Dismisses the shared loader. It launches on the Main dispatcher so the dismissal runs on the
     * UI thread whichever thread invokes it. It is declared as an object implementing () -> Unit
     * so it can be passed as the gate's action.
     */
    private object TrackerResetAction : () -> Unit {
        override fun invoke() {
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

    /**
     * Shows the loader, then starts three independent requests on Dispatchers.IO for the config,
     * the subscription and the exchange list, and returns at once. Each request is preceded by
     * tracker.acquire(), and its callback calls tracker.release() on both the error and the
     * success path, so each acquire is matched by one release provided the callback runs once. The
     * dismiss action is handed to tracker.schedule only after all three requests are launched.
     */
    fun loadRemoteData()
    {
        val tracker = CallbackGate()

        LoaderManager.getInstance().showLoader(this@BaseConfigScreen)
        // acquire runs on the calling thread before launch, so the matching release in the
        // callback cannot run ahead of it.
        tracker.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // With no hopper in the session, the request is made with the id "".
            PelmelixHopper.getConfig(HopperSession.session.getInstance().hopper?.id ?: "") { config, error ->
                if(error != null)
                {
                    // On error the only effect is logging: a print to standard output and a
                    // Crashlytics log line carrying errMessage. The store keeps whatever config it
                    // held before.
                    print(error)
                    FirebaseCrashlytics.getInstance().log("Get Config Edit Hopper " + error.errMessage)
                }
                else
                {
                    // On success the same config goes into both HopperSession and
                    // HopperConfigStore; the openers in this class read it from the store.
                    HopperSession.session.getInstance().setConfig(config);
                    HopperConfigStore.getStore().setConfig(config)
                }
                tracker.release()
            }
        }
        tracker.acquire();
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getSubscription(HopperSession.session.getInstance().hopper?.id ?: "") { subscription, error ->
                if(error != null)
                {
                    print(error)
                    FirebaseCrashlytics.getInstance().log("Get Subscription Edit Hopper " + error.errMessage)
                }
                else
                {
                    HopperConfigStore.getStore().setSubscription(subscription);
                }
                tracker.release()
            }
        }
        tracker.acquire();
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges() { exchanges, error ->
                if(error != null)
                {
                    print(error)
                    FirebaseCrashlytics.getInstance().log("Get Exchange Edit Hopper " + error.errMessage)
                }
                else
                {
                    // A null exchange list is stored as an empty mutable list, so this path never
                    // stores null.
                    HopperConfigStore.getStore().setExchanges((exchanges ?: emptyList()).toMutableList());
                }
                tracker.release()
            }
        }

        // schedule is called after all three acquires, so the gate has registered every request
        // before the dismiss action is attached.
        tracker.schedule (action = TrackerResetAction)
    }


    /**
     * Copies the three email notification flags, each falling back to "".
     */
    fun openNotifications()
    {
        AnalyticsTracker.getInstance().logEvent("notification_selected_basic_configuration", null)
        val intent = Intent(this, PositionEditHopperNotificationActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["send_trade_email"] = config?.send_trade_email ?: ""
        editValues["send_trade_error_email"] = config?.send_trade_error_email ?: ""
        editValues["send_cancelled_email"] = config?.send_cancelled_email ?: ""
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * Copies five sell-side fields, all falling back to "".
     */
    fun openSellSettings()
    {
        AnalyticsTracker.getInstance().logEvent("sell_settings_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperSellSettingsActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["set_percentage"] = config?.set_percentage ?: ""
        editValues["sell_order_type"] = config?.sell_order_type ?: ""
        editValues["max_open_time"] = config?.max_open_time ?: ""
        editValues["ask_percentage"] = config?.ask_percentage ?: ""
        editValues["ask_percentage_type"] = config?.ask_percentage_type ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * sell_with_strategy and hold_assets fall back to "0". The two profit fields default to 0 and
     * are then converted with toString, so a missing value is stored as "0".
     */
    fun openSellStrategy()
    {
        AnalyticsTracker.getInstance().logEvent("sell_strategy_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperSellStrategy::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["sell_with_strategy"] = config?.sell_with_strategy ?: "0"
        editValues["hold_assets"] = config?.hold_assets ?: "0"
        editValues["strategy_sell_in_profit"] = (config?.strategy_sell_in_profit ?: 0).toString()
        editValues["strategy_sell_in_profit_percentage"] = (config?.strategy_sell_in_profit_percentage ?: 0).toString()
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * Copies nineteen shorting fields, and every one falls back to "0", including counts,
     * percentages and times such as max_open_short_positions. A missing config therefore shows
     * zeros rather than blanks.
     */
    fun openShortingSettings()
    {
        AnalyticsTracker.getInstance().logEvent("shorting_settings_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperShortingSettingsActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["short_reset_position"] = config?.short_reset_position ?: "0"
        editValues["short_restore_position"] = config?.short_restore_position ?: "0"
        editValues["automatic_shorting"] = config?.automatic_shorting ?: "0"
        editValues["short_sell_with_strategy"] = config?.short_sell_with_strategy ?: "0"
        editValues["short_buy_with_strategy"] = config?.short_buy_with_strategy ?: "0"
        editValues["short_always"] = config?.short_always ?: "0"
        editValues["short_use_actual_profit"] = config?.short_use_actual_profit ?: "0"
        editValues["short_stop_loss_trailing"] = config?.short_stop_loss_trailing ?: "0"
        editValues["short_stop_loss_trailing_only"] = config?.short_stop_loss_trailing_only ?: "0"
        editValues["short_auto_close_positions"] = config?.short_auto_close_positions ?: "0"
        editValues["short_auto_remove_positions"] = config?.short_auto_remove_positions ?: "0"
        editValues["short_remove_on_loss"] = config?.short_remove_on_loss ?: "0"
        editValues["short_ignore_max_pos"] = config?.short_ignore_max_pos ?: "0"
        editValues["max_open_short_positions"] = config?.max_open_short_positions ?: "0"
        editValues["short_percentage_profit"] = config?.short_percentage_profit ?: "0"
        editValues["short_stop_loss_trailing_arm"] = config?.short_stop_loss_trailing_arm ?: "0"
        editValues["short_stop_loss_trailing_percentage"] = config?.short_stop_loss_trailing_percentage ?: "0"
        editValues["short_auto_close_positions_time"] = config?.short_auto_close_positions_time ?: "0"
        editValues["short_auto_remove_positions_time"] = config?.short_auto_remove_positions_time ?: "0"
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * The stop_loss switch falls back to "0"; its percentage and both timeout fields fall back to
     * "".
     */
    fun openStopLoss()
    {
        AnalyticsTracker.getInstance().logEvent("stop_loss_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperStopLossActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["stop_loss"] = config?.stop_loss ?: "0"
        editValues["stop_loss_percentage"] = config?.stop_loss_percentage ?: ""
        editValues["stop_loss_timeout_count"] = config?.stop_loss_timeout_count ?: ""
        editValues["stop_loss_timeout_val"] = config?.stop_loss_timeout_val ?: ""
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * The trailing_buy switch falls back to "0" and its percentage to "".
     */
    fun openTrailingStopBuy()
    {
        AnalyticsTracker.getInstance().logEvent("trailing_stop_buy_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperTrailingStopBuyActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["trailing_buy"] = config?.trailing_buy ?: "0"
        editValues["trailing_buy_percentage"] = config?.trailing_buy_percentage ?: ""
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
    /**
     * Copies eight trailing stop-loss fields. The percentage and arm fields fall back to "" and
     * the remaining six fall back to "0".
     */
    fun openTrailingStopLoss()
    {
        AnalyticsTracker.getInstance().logEvent("trailing_stop_loss_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperTrailingStopLossActivity::class.java)
        val editValues = HopperConfigStore.getStore().getEditValues();
        val config = HopperConfigStore.getStore().getConfig();
        editValues["stop_loss_trailing"] = config?.stop_loss_trailing ?: "0"
        editValues["stop_loss_trailing_percentage"] = config?.stop_loss_trailing_percentage ?: ""
        editValues["stop_loss_trailing_arm"] = config?.stop_loss_trailing_arm ?: ""
        editValues["stop_loss_trailing_only"] = config?.stop_loss_trailing_only ?: "0"
        editValues["trailing_stop_loss_reset"] = config?.trailing_stop_loss_reset ?: "0"
        editValues["trailing_stop_loss_profit"] = config?.trailing_stop_loss_profit ?: "0"
        editValues["trailing_stop_loss_timeout_val"] = config?.trailing_stop_loss_timeout_val ?: "0"
        editValues["trailing_stop_loss_timeout_count"] = config?.trailing_stop_loss_timeout_count ?: "0"
        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
}
