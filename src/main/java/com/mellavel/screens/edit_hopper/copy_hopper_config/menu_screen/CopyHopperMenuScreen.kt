package com.mellavel.screens.edit_hopper.copy_hopper_config.menu_screen

import app.account.TradingSettings
import app.menu.adapter.CopyHopperMenuAdapter
import app.analytics.HopperSession
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_config_screen.CopyHopperCopyBotConfigScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.bot_notifications.CopyHopperBotNotificationsScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.buy_settings.CopyHopperBuySettingsActivity
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen
import com.mellavel.screens.edit_hopper.copy_hopper_config.sell_settings.CopyHopperSellSettingsActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rating.option.CopyHopperMenuItem
import app.progress.CallbackGate
import recyclertouch.RecyclerTouchListener
import config.HopperConfigStore
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

class CopyHopperMenuScreen : BaseActivity() {

    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView

    /**
     * bindViews must run first: the setup calls read the lateinit views, and reading them before
     * assignment throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_menu_screen_activity)
        bindViews()
        setupRecyclerView()
        setupListeners()
    }

    /**
     * This runs on every return to the foreground, including coming back from a sub-screen opened
     * here, so the stored config, subscription and exchanges are fetched again each time.
     */
    override fun onStart() {
        super.onStart()
        fetchHopperData()
    }

    fun bindViews() {
        backButton = findViewById(R.id.welvoRiaMenuBackButton)
        recycler = findViewById(R.id.welvoRiaMenuRecyclerView)
    }

    /**
     * Starts three independent requests and keeps the loader up until each has answered. On error
     * the stored value is left as it was, so the screen keeps the last good data.
     */
    fun fetchHopperData() {
        val gate = CallbackGate()
        LoaderManager.getInstance().showLoader(this)
        // Fetch hopper config
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getConfig(HopperSession.getInstance().hopper?.id ?: "") { config, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log("Get Config Edit Hopper ${err.errMessage}")
                } else {
                    // The config is written to both the session and the store; the menu branches
                    // below read it from the store.
                    HopperSession.getInstance().config = config
                    HopperConfigStore.getInstance().config = config
                }
                // This release runs on both the error and success paths. Skipping it on either
                // would leave the loader on screen.
                gate.release()
            }
        }
        // Fetch subscription
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getSubscription(HopperSession.getInstance().hopper?.id ?: "") { subscription, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log("Get Subscription Edit Hopper ${err.errMessage}")
                } else {
                    HopperConfigStore.getInstance().subscription = subscription
                }
                gate.release()
            }
        }
        // Fetch exchanges
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { list, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log("Get Exchange Edit Hopper ${err.errMessage}")
                } else {
                    // A successful reply with a null list clears the stored exchanges rather than
                    // keeping the old ones.
                    HopperConfigStore.getInstance().exchanges = (list ?: emptyList()).toMutableList()
                }
                gate.release()
            }
        }
        // Once all three requests have answered, hide the loader on the main thread
        gate.schedule {
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

    /**
     * The order here fixes the positions handled in onItemClick: 0 bot config, 1 exchange, 2 buy,
     * 3 sell, 4 notifications. Reordering one needs the same change in the other.
     */
    fun buildMenuItems(): ArrayList<CopyHopperMenuItem> {
        val menuItems: ArrayList<CopyHopperMenuItem> = ArrayList()
        menuItems.add(CopyHopperMenuItem(R.drawable.ic_copy_bot_config_icon, getString(R.string.copy_bot_config), getString(R.string.copy_bot_config_desc)))
        menuItems.add(CopyHopperMenuItem(R.drawable.ic_copy_hopper_menu_exchange_icon, getString(R.string.exchange), getString(R.string.change_exchange_api_key)))
        menuItems.add(CopyHopperMenuItem(R.drawable.ic_copy_hopper_menu_buy_settings_icon, getString(R.string.buy_settings), getString(R.string.customize_bot_buy)))
        menuItems.add(CopyHopperMenuItem(R.drawable.ic_copy_hopper_menu_sell_settings_icon, getString(R.string.sell_settings), getString(R.string.customize_bot_sell)))
        menuItems.add(CopyHopperMenuItem(R.drawable.ic_copy_hopper_bot_notifications_icon, getString(R.string.notifications), getString(R.string.get_notify_email)))
        return menuItems
    }

    fun setupListeners() {
        backButton.setOnClickListener { finish() }

        recycler.addOnItemTouchListener(
            RecyclerTouchListener(this, recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Each branch copies the current config fields into the shared params map
                        // before starting its screen. If the config is null, for example because
                        // the fetch failed or has not answered, every field is stored as an empty
                        // string.
                        when (position) {
                            0 -> {
                                val intent = Intent(this@CopyHopperMenuScreen, CopyHopperCopyBotConfigScreen::class.java)
                                HopperConfigStore.getInstance().params["autosync"] = HopperConfigStore.getInstance().config?.autosync ?: ""
                                // The name screen shows this hopper's name, not one typed for another hopper.
                                TradingSettings.getInstance().tickerFilter = HopperConfigStore.getInstance().config?.name ?: ""
                                // REORDER_TO_FRONT brings an existing instance of the target
                                // screen forward instead of stacking a second one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                startActivity(intent)
                            }
                            1 -> {
                                val intent = Intent(this@CopyHopperMenuScreen, CopyHopperExchangeScreen::class.java)
                                HopperConfigStore.getInstance().let { account ->
                                    account.params["exchange"] = account.config?.exchange ?: ""
                                    account.params["paper_trading"] = account.config?.paper_trading ?: ""
                                    account.params["api_key"] = account.config?.api_key ?: ""
                                    account.params["api_secret"] = account.config?.api_secret ?: ""
                                    account.params["api_passphrase"] = account.config?.api_passphrase ?: ""
                                    account.params["extra_api_key"] = account.config?.extra_api_key ?: ""
                                    account.params["extra_api_secret"] = account.config?.extra_api_secret ?: ""
                                    account.params["gdax_post_only"] = account.config?.gdax_post_only ?: ""
                                    account.params["ticker_type"] = account.config?.ticker_type ?: ""
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                startActivity(intent)
                            }
                            2 -> {
                                val intent = Intent(this@CopyHopperMenuScreen, CopyHopperBuySettingsActivity::class.java)
                                val account = HopperConfigStore.getInstance()
                                account.params["buy_order_type"] = account.config?.buy_order_type ?: ""
                                account.params["bid_percentage"] = account.config?.bid_percentage ?: ""
                                account.params["bid_percentage_type"] = account.config?.bid_percentage_type ?: ""
                                account.params["max_open_time_buy"] = account.config?.max_open_time_buy ?: ""
                                account.params["min_buy_amount"] = account.config?.min_buy_amount ?: ""
                                account.params["max_amount_allocated"] = account.config?.max_amount_allocated ?: ""

                                // The buy values are also mirrored into TradingSettings, with the
                                // same empty-string fallback as params.
                                TradingSettings.getInstance().let {
                                    it.bidPercentage = account.config?.bid_percentage ?: ""
                                    it.maxOpenTimeBuy = account.config?.max_open_time_buy ?: ""
                                    it.minBuyAmount = account.config?.min_buy_amount ?: ""
                                    it.maxAmountAllocated = account.config?.max_amount_allocated ?: ""
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                startActivity(intent)
                            }
                            3 -> {
                                val account = HopperConfigStore.getInstance()
                                account.params["set_percentage"] = account.config?.set_percentage ?: ""
                                account.params["sell_order_type"] = account.config?.sell_order_type ?: ""
                                account.params["max_open_time"] = account.config?.max_open_time ?: ""
                                account.params["ask_percentage"] = account.config?.ask_percentage ?: ""
                                account.params["ask_percentage_type"] = account.config?.ask_percentage_type ?: ""

                                // Only max_open_time is mirrored into TradingSettings for the sell
                                // screen.
                                TradingSettings.getInstance().maxOpenTime = account.config?.max_open_time ?: ""
                                val intent = Intent(this@CopyHopperMenuScreen, CopyHopperSellSettingsActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                startActivity(intent)
                            }
                            4 -> {
                                val intent = Intent(this@CopyHopperMenuScreen, CopyHopperBotNotificationsScreen::class.java)
                                val account = HopperConfigStore.getInstance()
                                account.params["send_trade_email"] = account.config?.send_trade_email ?: ""
                                account.params["send_trade_error_email"] = account.config?.send_trade_error_email ?: ""
                                account.params["send_cancelled_email"] = account.config?.send_cancelled_email ?: ""
                                startActivity(intent)
                            }
                        }
                    }

                    override fun onItemLongPress(view: View?, position: Int) {}
                }
            )
        )
    }

    fun setupRecyclerView() {
        val adapter = CopyHopperMenuAdapter(context = this, list = buildMenuItems())
        // Vertical and not reversed, so item 0 is shown at the top.
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = adapter
    }
}
