package com.mellavel.screens.edit_hopper.portfolio_bot_config.menu_screen

import alert.AlertDialogManager
import dialog.DialogType
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import app.info.InfoItem
import app.progress.CallbackGate
import copy.hopper.menu.CopyHopperMenuAdapter
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.exchange_settings.PositionsEditHopperExhangeSettingsActivity
import com.mellavel.screens.edit_hopper.portfolio_bot_config.basic_settings_screen.PortfolioBotBasicSettingsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.buy_settings.PortfolioBotBuySettingsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.coins_amounts.PortfolioBotCoinsAndAmountsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.notifications.PortfolioBotNotificationsScreen
import com.mellavel.screens.edit_hopper.portfolio_bot_config.sell_settings.PortfolioBotSellSettingsScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Menu hub for the Portfolio Bot config flow. Renders 6 section cards
// (Basic / Exchange / Buy / Sell / Coins & Amounts / Notifications), each
// opening the matching config screen. On every entry (onStart) the
// screen re-pulls hopper config + subscription + exchanges from the backend.
//
// `buildMenuItems()` is where the section order/icons live; the adapter's
// click listener (in setupRecycler) maps clicked positions back to the
// specific open*() methods.
class PortfolioBotMenuScreen : BaseActivity() {

    // header title
    lateinit var titleText: TextView

    // back arrow
    lateinit var backButton: ConstraintLayout

    // the menu list
    lateinit var recycler: RecyclerView

    // Wire up the static views (title + back + recycler; the recycler is
    // populated separately in setupRecycler).
    private fun bindViews() {
        titleText = findViewById(R.id.portfolioBotMenuTitleText)
        backButton = findViewById(R.id.portfolioBotMenuBackButton)
        recycler = findViewById(R.id.portfolioBotMenuRecyclerView)
    }

    // Wire the back button to finish().
    private fun setupClickListeners() {
        // Back button
        backButton.setOnClickListener { finish() }
    }

    // Populate the menu recycler with the 6 section cards in a fixed
    // order and route taps to the matching open*() launcher.
    private fun setupRecycler() {
        val menuItems = buildMenuItems()

        val adapter = CopyHopperMenuAdapter(this, menuItems)

        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler.adapter = adapter

        // Positions match the insertion order in buildMenuItems, so reordering, adding or removing
        // a card there needs the same change here. Any position outside 0..5 does nothing.
        adapter.onItemClickListener = { position ->
            when (position) {
                0 -> openBasicSettings()
                1 -> openExchangeSettings()
                2 -> openBuySettings()
                3 -> openSellSettings()
                4 -> openCoinsAndAmounts()
                5 -> openNotificationsSettings()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_bot_menu_screen)

        // The lateinit views must be bound before setupRecycler and setupClickListeners read them.
        // Otherwise reading them throws UninitializedPropertyAccessException.
        bindViews()
        setupRecycler()
        setupClickListeners()
    }

    // Re-pull fresh data from the backend each time the screen is shown.
    override fun onStart() {
        super.onStart()
        // This also runs when returning from a section screen, so changes saved there are fetched
        // again.
        loadAllData()
    }

    // Items: (icon, title, subtitle).
    fun buildMenuItems(): ArrayList<InfoItem> {
        val list = ArrayList<InfoItem>()
        list.add(InfoItem(R.drawable.ic_copy_bot_config_icon, getString(R.string.basic_settings), getString(R.string.base_conf_basic_settings_desc)))
        list.add(InfoItem(R.drawable.ic_copy_hopper_menu_exchange_icon, getString(R.string.exchange), getString(R.string.change_exchange_api_key)))
        list.add(InfoItem(R.drawable.ic_copy_hopper_menu_buy_settings_icon, getString(R.string.buy_settings), getString(R.string.customize_bot_buy)))
        list.add(InfoItem(R.drawable.ic_copy_hopper_menu_sell_settings_icon, getString(R.string.sell_settings), getString(R.string.customize_bot_sell)))
        list.add(InfoItem(R.drawable.base_conf_coins_amounts_icon, getString(R.string.coins_amounts), getString(R.string.base_conf_coins_amounts_desc)))
        list.add(InfoItem(R.drawable.ic_copy_hopper_bot_notifications_icon, getString(R.string.notifications), getString(R.string.get_notify_email)))
        return list
    }

    // open Basic Settings
    //
    // Seeds the shared params with the config fields the Basic Settings
    // screen edits (4 rebalance fields + rebuy_positions).
    private fun openBasicSettings() {
        val intent = Intent(this, PortfolioBotBasicSettingsScreen::class.java)
        val store = HopperConfigStore.getInstance()
        // These keys are written into the shared store params before the screen starts. Keys left
        // by other sections stay in the map.
        val params = store.params
        val currentConfig = store.config
        // When config or a field is null, rebalance_time_count falls back to an empty string,
        // while the other three rebalance fields fall back to "0".
        params["rebalance_time_type"] = currentConfig?.rebalance_time_type ?: "0"
        params["rebalance_time_count"] = currentConfig?.rebalance_time_count?.toString() ?: ""
        params["rebalance_on_percentage"] = currentConfig?.rebalance_on_percentage?.toString() ?: "0"
        params["rebalance_percentage"] = currentConfig?.rebalance_percentage?.toString() ?: "0"
        params["rebuy_positions"] = currentConfig?.rebuy_positions ?: ""
        intent.putExtra("is_updating", true)
        // If an instance of the target screen is already in the task, it is brought to the front
        // instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // open the Buy Settings
    private fun openBuySettings() {
        val intent = Intent(this, PortfolioBotBuySettingsScreen::class.java)

        // fill the selected hopper data
        val store = HopperConfigStore.getInstance()
        val params = store.params
        val currentConfig = store.config
        params["buy_order_type"] = currentConfig?.buy_order_type ?: ""
        params["bid_percentage"] = currentConfig?.bid_percentage ?: ""
        params["bid_percentage_type"] = currentConfig?.bid_percentage_type ?: ""
        params["max_open_time_buy"] = currentConfig?.max_open_time_buy ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // open Sell Settings
    private fun openSellSettings() {
        val intent = Intent(this, PortfolioBotSellSettingsScreen::class.java)

        // fill the selected hopper data
        val store = HopperConfigStore.getInstance()
        val params = store.params
        val currentConfig = store.config
        params["sell_order_type"] = currentConfig?.sell_order_type ?: ""
        params["max_open_time"] = currentConfig?.max_open_time ?: ""
        params["ask_percentage"] = currentConfig?.ask_percentage ?: ""
        params["ask_percentage_type"] = currentConfig?.ask_percentage_type ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // open Coins and Amounts
    //
    // allowed_coins is passed on as a single "||"-joined string.
    private fun openCoinsAndAmounts() {
        val intent = Intent(this, PortfolioBotCoinsAndAmountsScreen::class.java)

        // fill the selected hopper data
        val store = HopperConfigStore.getInstance()
        val params = store.params
        val currentConfig = store.config
        params["collect_currency"] = currentConfig?.collect_currency ?: ""
        // A null list and an empty list both give "". Example: ["BTC", "ETH"] becomes "BTC||ETH".
        params["allowed_coins"] = currentConfig?.allowed_coins?.joinToString("||") ?: ""
        params["max_amount_allocated"] = currentConfig?.max_amount_allocated ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // open Notifications Settings
    fun openNotificationsSettings() {
        val intent = Intent(this, PortfolioBotNotificationsScreen::class.java)

        // fill the selected hopper data
        val store = HopperConfigStore.getInstance()
        val params = store.params
        val currentConfig = store.config
        params["send_trade_email"] = currentConfig?.send_trade_email ?: ""
        params["send_trade_error_email"] = currentConfig?.send_trade_error_email ?: ""
        params["send_cancelled_email"] = currentConfig?.send_cancelled_email ?: ""
        params["send_portfolio_summary_email"] = currentConfig?.send_portfolio_summary_email ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // open Exchange Settings
    private fun openExchangeSettings() {
        // The analytics event is logged before the params are seeded, so it fires on every tap of
        // this card.
        AnalyticsTracker.getInstance().logEvent("exchange_settings_selected_basic_configuration", null)
        val intent = Intent(this, PositionsEditHopperExhangeSettingsActivity::class.java)

        // fill the selected hopper data
        val store = HopperConfigStore.getInstance()
        val params = store.params
        val currentConfig = store.config

        // Missing values are stored as empty strings. These keys therefore always exist in params
        // after this call.
        params["exchange"] = currentConfig?.exchange ?: ""
        params["paper_trading"] = currentConfig?.paper_trading ?: ""
        params["api_key"] = currentConfig?.api_key ?: ""
        params["api_secret"] = currentConfig?.api_secret ?: ""
        params["api_passphrase"] = currentConfig?.api_passphrase ?: ""
        params["extra_api_key"] = currentConfig?.extra_api_key ?: ""
        params["extra_api_secret"] = currentConfig?.extra_api_secret ?: ""
        params["gdax_post_only"] = currentConfig?.gdax_post_only ?: ""
        params["api_key_type"] = currentConfig?.api_key_type ?: ""
        params["fast_api_connected"] = currentConfig?.fast_api_connected ?: ""
        params["ticker_type"] = currentConfig?.ticker_type ?: ""

        intent.putExtra("is_updating", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    // PATCH the hopper config with the given field map; on error the
    // message is logged and shown in an error dialog.
    private fun updateConfig(id: String, map: Map<String, Any>) {
        // This loader is dismissed in the callback whether or not the request fails.
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(id, map) { _, e ->
                LoaderManager.getInstance().dismissLoader()
                if (e != null) {
                    // A null error message is logged and shown as an empty string.
                    FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
                    AlertDialogManager.instance.show(DialogType.ERROR, this@PortfolioBotMenuScreen, e.errMessage ?: "",  this@PortfolioBotMenuScreen.getString(
                        R.string.close),  this@PortfolioBotMenuScreen.getString(R.string.close)) {}
                    print(e)
                }
            }
        }
    }

    // load config, subscription and exchanges from the server.
    //
    // The three requests run concurrently; each acquires the gate before it
    // starts and releases it in its callback, and the loader is dismissed
    // once all of them have finished. A config without
    // rebalance_on_percentage gets default rebalance/amount values patched.
    private fun loadAllData() {
        val callbackGate = CallbackGate()

        LoaderManager.getInstance().showLoader(this)
        // The gate is acquired on the calling thread before each launch, so all three requests are
        // counted before schedule is registered at the end of this method.
        callbackGate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // With no current hopper the request goes out with an empty id.
            val id = HopperSession.accessor.hopper?.id ?: ""
            PelmelixHopper.getConfig(id) { config, e ->
                if (e != null) {
                    print(e)
                    FirebaseCrashlytics.getInstance().log("Get Config Edit Hopper " + e.errMessage)
                } else {
                    // A null config also takes this branch, because the safe call yields null. The
                    // fields are sent as a mix of numbers and strings.
                    if (config?.rebalance_on_percentage == null) {
                        val params: MutableMap<String, Any> = mutableMapOf()
                        params["rebalance_percentage"] = 0
                        params["rebalance_on_percentage"] = 0
                        params["ask_percentage"] = "0"
                        params["max_amount_allocated"] = "0"

                        val currentHopper = HopperSession.accessor.hopper
                        val hopperId = currentHopper?.id ?: ""

                        updateConfig(hopperId, params)
                    }

                    // The config is stored as it was fetched. The defaults patched above only show
                    // up in it after a later load.
                    HopperSession.instance.config = config
                    HopperConfigStore.getInstance().setConfig(config)
                }
                // Released on both the error and success paths, so a failed request still lets the
                // loader be dismissed.
                callbackGate.release()
            }
        }

        callbackGate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            val id = HopperSession.accessor.hopper?.id ?: ""
            PelmelixHopper.getSubscription(id) { subscription, e ->
                if (e != null) {
                    print(e)
                    FirebaseCrashlytics.getInstance().log("Get Subscription Edit Hopper " + e.errMessage)
                } else {
                    HopperConfigStore.getInstance().setSubscription(subscription)
                }
                callbackGate.release()
            }
        }

        callbackGate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { exchanges, e ->
                if (e != null) {
                    print(e)
                    FirebaseCrashlytics.getInstance().log("Get Exchange Edit Hopper " + e.errMessage)
                } else {
                    // A null exchange list is stored as an empty mutable list.
                    HopperConfigStore.getInstance().setExchanges(exchanges?.toMutableList() ?: mutableListOf())
                }
                callbackGate.release()
            }
        }

        // waiting for all callbacks before continuing
        callbackGate.schedule {
            // The gate callback may run off the main thread, so the dismissal is posted to Main.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

}
