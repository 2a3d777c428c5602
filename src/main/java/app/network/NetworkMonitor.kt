/*
 * Polls connectivity while an activity is present: start schedules a task on the main looper that
 * repeats every 1500 ms, and each run passes the current activity to checkInternet. checkInternet
 * makes an HTTP request on the IO dispatcher, then either dismisses or shows the no-internet error
 * through StatusMessageHelper on the main thread.
 */
package app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.core.Accessor
import app.statusmessage.ConnectionErrorType
import app.statusmessage.StatusMessageHelper
import com.mellavel.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class NetworkMonitor {
    private val tag = NetworkMonitor::class.java.simpleName

    companion object {
        @JvmField var instance: NetworkMonitor = NetworkMonitor()
        fun getInstance() = instance
    }

    var handler = Handler(Looper.getMainLooper())
    lateinit var pollTask: Runnable
    var started = false

    fun start() {
        // The started flag keeps repeated start calls from scheduling a second polling loop on the
        // same handler.
        if (!started) {
            started = true
            pollTask = object : Runnable {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (Accessor.instance.activity != null) {
                            Log.i("currentActivityType", Accessor.instance.activity!!::class.qualifiedName ?: "")
                            checkInternet(Accessor.instance.activity!!)
                        }
                    }
                    // Rescheduling happens outside the coroutine and whether or not an activity
                    // exists, so polling keeps running every 1500 ms even with no activity.
                    handler.postDelayed(this, 1500)
                }
            }
            handler.post(pollTask)
        }
    }

    fun dismissNoInternet() {
        CoroutineScope(Dispatchers.Main).launch {
                StatusMessageHelper.instance.dismissDialog()
        }
    }

    fun checkInternet(context : Context) {
        CoroutineScope(Dispatchers.IO).launch {
            // A failed request counts as no connection
            val available: Boolean = try {
                val url = URL(HopperAPIEnvironment.local("https://www.google.com"))
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.setRequestProperty("Connection", "close")
                    connection.connectTimeout = 3000
                    // Only status 200 counts as available; any other code, such as a redirect or a
                    // 503, leads to showNoInternet.
                    connection.responseCode == 200
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }

            if (available)
                dismissNoInternet()
            else
                showNoInternet(context)
        }
    }

    fun showNoInternet(context: Context) {
        CoroutineScope(Dispatchers.Main).launch {
            StatusMessageHelper.instance.showError(ConnectionErrorType.NO_INTERNET, context, context.getString(R.string.poor_connection))
        }
    }
}
