/*
 * Trade tab screen that records a screen view with the analytics tracker on creation and inflates
 * the trade layout. It keeps the current trade parameters as mutable fields with defaults. At
 * construction it builds a chart fragment, a ManualBuyFragment given this fragment, a data store,
 * a main-thread handler and three broadcast receivers.
 */
package trade.tab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import com.mellavel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import trade.ManualBuyFragment
import trade.TradeChartFragment
import trade.TradeDataStore

class TradeFragment : Fragment() {
    lateinit var rootView: View
    lateinit var selectCurrencyButton: ConstraintLayout
    var tradeSide: String = "buy"
    var price: Double = 0.0
    var currency: String = ""
    var amount: Double = 0.0
    var exchange: String = ""
    var market: String = ""
    var selectedTab: String = "chart"
    var orderType: String = ""
    var precision: Int = 0
    val statusHolder = TradeChartFragment()
    lateinit var sharedPrefs: SharedPreferences
    /**
     * Built while this fragment is constructed, before onCreate, so rootView is not yet
     * initialized when the reference is handed over.
     */
    var controller: ManualBuyFragment = ManualBuyFragment(this)
    var dataStore: TradeDataStore = TradeDataStore()
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
     * posts it.
     */
    var handler = Handler(Looper.getMainLooper())
    var isLoading: Boolean = false
    var refreshReceiver: BroadcastReceiver = TradeRefreshReceiver()
    var syncReceiver: BroadcastReceiver = TradeSyncReceiver()
    var connectionReceiver: BroadcastReceiver = TradeConnectionReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on each onCreate, so a fragment recreated after a configuration change records the
        // screen again.
        AnalyticsTracker.getInstance().trackScreen("TradeScreen")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.tab_bar_trade, container, false)

        return rootView
    }

    /**
     * Nested, not inner, so these receivers hold no reference to the fragment and cannot reach its
     * fields; each builds a fresh scope per broadcast, tied to no lifecycle.
     */
    class TradeRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // The launched coroutine does no work.
            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

    class TradeSyncReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // The launched coroutine does no work.
            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

    class TradeConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // The launched coroutine does no work.
            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

}
