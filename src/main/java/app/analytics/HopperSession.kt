/*
 * Keeps one shared session, reached through the companion's instance, holding the current hopper,
 * its config, the wallet asset map and the open-position count, and keeps them fresh with two
 * main-thread Handler loops that call PelmelixHopper every 3000 ms. Each request is launched on
 * Dispatchers.IO, and its callback switches to Dispatchers.Main to write the shared fields and
 * send a local broadcast so listeners can refresh. Flags make each start call create and post its
 * loop once, and stopUpdates removes the posted callbacks. A receiver registered for the
 * unauthorized-device event runs logout, which clears the state, stops the pollers, unregisters
 * the receiver and opens LoginScreen.
 */
package app.analytics

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.Accessor
import app.market.TickerPoller
import com.mellavel.BaseApplication
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.PelmelixAuth
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.Hopper
import unnamed.HopperConfig
import unnamed.UserProfile

class HopperSession {

    @JvmField var hopper: Hopper? = null
    @JvmField var config: HopperConfig? = null
    /**
     * Set from the count string in each hopper poll response and reset to 0 by logout.
     */
    var openPositionCount = 0
    var isWalletReady = false
    @JvmField var userProfile: UserProfile? = null
    var isPollingStarted = false  // Whether hopper polling has started
    var isWalletPollingStarted = false
    /**
     * Assigned only on the first startWalletUpdates or startHopperUpdates call, so reading either
     * runnable earlier throws UninitializedPropertyAccessException.
     */
    lateinit var walletRunnable: Runnable
    lateinit var hopperRunnable: Runnable
    /**
     * Has no storage of its own; reads and writes go straight through to
     * Accessor.instance.activity.
     */
    var activity: Activity?
        get() = Accessor.instance.activity
        set(value) { Accessor.instance.activity = value }
    /**
     * Replaced as a whole by each successful wallet poll rather than merged.
     */
    @JvmField var assets = mutableMapOf<String, String>()
    var hoppers: MutableList<Hopper>? = mutableListOf()
    @JvmField var hopperCache: List<Hopper>? = mutableListOf()

    /**
     * Both handlers use the main looper, so the runnables and their reposts run on the main
     * thread; separate handlers let each loop be removed on its own.
     */
    var hopperHandler = Handler(Looper.getMainLooper())
    var walletHandler = Handler(Looper.getMainLooper())

    /**
     * Every accessor here returns either the shared instance or the companion object itself, and
     * hopper forwards to instance.hopper.
     */
    companion object Session {
        @JvmField var instance = HopperSession()
        fun getInstance() = instance
        fun current() = instance
        val accessor get() = this
        val sessionHolder get() = this
        val session get() = this
        val shared get() = instance
        val hopperPage get() = instance
        var hopper: Hopper?
            get() = instance.hopper
            set(value) { instance.hopper = value }
    }

    fun getHopper() = hopper
    fun setHopper(value: Hopper?) { hopper = value }
    fun getConfig() = config
    fun setConfig(value: HopperConfig?) { config = value }
    fun setUserProfile(value: UserProfile?) { userProfile = value }
    fun getAssets() = assets
    fun getHopperCache() = hopperCache
    fun getCurrentHopper() = hopper
    /**
     * The id is parsed with toInt, so a non-numeric id throws NumberFormatException before any
     * request; the result goes only to the callback and is not stored in hopper.
     */
    fun getAndSelectHopper(hopperId: String, callback: (Hopper?, HopperAPIError?) -> Unit) = PelmelixHopper.getHopper(hopperId.toInt(), callback)

    fun fetchHopper() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // With no current hopper the id is "", and toInt on it throws
                // NumberFormatException, which the catch prints, so no request is sent.
                PelmelixHopper.getHopper((hopper?.id ?: "").toInt()) { h: Hopper?, e: HopperAPIError? ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // On error the stored hopper is left unchanged and nothing is broadcast.
                        if (e == null) {
                            instance.hopper = h
                            // Broadcast that the hopper has changed
                            sendLocalBroadcast(AppConfig.tickerChangedEvent)
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                // Only exceptions thrown while starting the request land here; code inside the
                // callback runs later, outside this try.
                print(e)
            }
        }
    }

    fun sendLocalBroadcast(action: String) {
        val intent = Intent(action)
        LocalBroadcastManager.getInstance(BaseApplication.appContext).sendBroadcast(intent)
    }
    /**
     * The intent's content is ignored: any intent that matches the registered filter triggers
     * logout on the main thread.
     */
    var refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    logout()
                }
            }
        }
    }

    fun registerReceiver() {
       val localBroadcastManager = LocalBroadcastManager.getInstance(BaseApplication.appContext)
        localBroadcastManager.registerReceiver(refreshReceiver, IntentFilter(AppConfig.unauthorizedDeviceEvent))
    }

    /**
     * The isInitialized checks let this run when a loop never started; the started flags are not
     * reset, so the start methods stay no-ops until logout clears them.
     */
    fun stopUpdates() {
        // Callbacks are removed for each poller that has been started.
        if (this::walletRunnable.isInitialized) {
            walletHandler.removeCallbacks(walletRunnable)
        }
        if (this::hopperRunnable.isInitialized) {
            hopperHandler.removeCallbacks(hopperRunnable)
        }
    }
    fun unregisterReceiver() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(BaseApplication.appContext)
        localBroadcastManager.unregisterReceiver(refreshReceiver)
    }
    
    /**
     * Stop hopper polling only (the receiver stays registered).
     */
    fun stopHopperUpdates() {
        // Must run after startHopperUpdates has created the runnable; like stopUpdates, it leaves
        // isPollingStarted true.
        hopperHandler.removeCallbacks(hopperRunnable)
    }
    
    fun stopWalletUpdates() {
        walletHandler.removeCallbacks(walletRunnable)
    }
    fun fetchConfig() {
        // Elvis binds tighter than !=, so this reads (id ?: "") != "" and skips the request when
        // there is no hopper.
        if (instance.hopper?.id ?: "" != "") {
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixHopper.getConfig(instance.hopper?.id ?: "") { hopperConfig, errorDetail ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (errorDetail != null) {
                            println(errorDetail)
                            // On error config keeps its old value; a null message is logged as an
                            // empty string.
                            FirebaseCrashlytics.getInstance().log(errorDetail.errMessage ?: "")
                        } else {
                            config = hopperConfig
                        }
                    }
                }
            }
        }
    }
    fun startHopperUpdates(){
        // Mark polling as started
        if(!isPollingStarted){
            isPollingStarted = true
            hopperRunnable = object : Runnable {
                override fun run() {
                    // Check if the app is not in the background
                    if (!BaseApplication.instance!!.isInForeground()) {
                        return
                    }
                    if ((hopper?.id ?: "") != "") {
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                PelmelixHopper.getHopper((hopper?.id ?: "").toInt()) { h: Hopper?, e: HopperAPIError? ->
                                    CoroutineScope(Dispatchers.Main).launch {
                                        if (e == null) {
                                            // A fetch happens if either startBalance or
                                            // totalCurrency differs: equal start balances with
                                            // totals 100 and 120 call fetchHopper, which stores
                                            // the hopper and broadcasts tickerChangedEvent; if
                                            // both match, h itself is not stored.
                                            if (instance.hopper?.startBalance == h?.startBalance) {
                                                if (instance.hopper?.totalCurrency != h?.totalCurrency) {
                                                    fetchHopper()
                                                }
                                            } else {
                                                fetchHopper()
                                            }
                                            
                                            // Update position count from the hopper response
                                            instance.openPositionCount = (h?.openPositionCount ?: "0").toInt()
                                            sendLocalBroadcast(AppConfig.positionCountFetchedEvent)
                                        }
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                print(e)
                            }
                        }
                    }
                    // Reposting happens even when the id is empty, so the loop keeps ticking until
                    // a hopper is set.
                    hopperHandler.postDelayed(this, 3000) // Schedule the next run after 3 seconds
                }
            }
            hopperHandler.post(hopperRunnable)
        }
    }
    fun startWalletUpdates(){
        if (!isWalletPollingStarted) {
            isWalletPollingStarted = true
            // Unlike the hopper loop, this one has no foreground check and keeps running in the
            // background until its callbacks are removed.
            walletRunnable = object : Runnable {
                override fun run() {

                    if ((hopper?.id ?: "") != "") {
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                PelmelixHopper.getAssets(hopper?.id ?: "", true) { assetMap, errorDetail ->
                                    CoroutineScope(Dispatchers.Main).launch {
                                        if (errorDetail == null) {
                                            // A null map from the response is stored as an empty
                                            // map.
                                            instance.assets = assetMap?.toMutableMap() ?: mutableMapOf()
                                            // Broadcast that the wallet has changed
                                            sendLocalBroadcast(AppConfig.walletChangedEvent)
                                        }
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                print(e)
                            }
                        }
                    }
                    walletHandler.postDelayed(this, 3000) // Schedule the next run after 3 seconds
                }
            }
            walletHandler.post(walletRunnable)
        }
    }

    fun logout() {
        PelmelixAuth.logout()
        instance.hoppers = null
        instance.hopperCache = null
        instance.hopper = null
        instance.config = null
        instance.assets = mutableMapOf()
        instance.openPositionCount = 0
        // stopUpdates has to come before the flags are reset so that the old runnables are removed
        // before a later start call creates new ones.
        instance.stopUpdates()
        instance.isPollingStarted = false
        instance.isWalletPollingStarted = false
        TickerPoller.getInstance().stopPolling()
        unregisterReceiver()

        val intent = Intent(instance.activity, LoginScreen::class.java)
        // REORDER_TO_FRONT brings an existing LoginScreen in the task to the front instead of
        // creating another one; the current activity is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        instance.activity?.startActivity(intent)
        instance.activity?.finish()
    }


}
