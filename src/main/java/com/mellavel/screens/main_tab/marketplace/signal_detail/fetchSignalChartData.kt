/*
 * Fetches chart data for signal s and, on the main thread, stores it on the activity or logs the
 * error before releasing the gate.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import app.progress.CallbackGate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixMarketplace

fun fetchSignalChartData(
    s: String?,
    activity: SignalDetailActivity,
    gate: CallbackGate
) {
    // s must be non-null and parse as an Int, for example "12"; null or text like "12a" throws
    // here before any request is sent.
    PelmelixMarketplace.getSignalChartData(s!!.toInt()) { sCD, e ->
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                print(e)
                FirebaseCrashlytics.getInstance().log(e.errMessage.orEmpty())
            } else {
                // A null result is stored as empty rather than as null.
                activity.chartData = sCD.orEmpty()
            }

            gate.release()
        }
    }
}
