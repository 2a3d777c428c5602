/*
 * Fetches the distribution for signal s and, on the main thread, stores it on the activity as
 * indexMap or logs the error, then releases the gate.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import app.progress.CallbackGate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixMarketplace

fun fetchSignalDistribution(
    s: String?,
    activity: SignalDetailActivity,
    gate: CallbackGate
) {
    // s must be non-null and parse as an Int; otherwise this line throws before the request
    // starts.
    PelmelixMarketplace.getSignalDistribution(s!!.toInt()) { iM, e ->
        CoroutineScope(Dispatchers.Main).launch {
            if (e != null) {
                print(e)
                FirebaseCrashlytics.getInstance().log(e.errMessage.orEmpty())
            } else {
                // A null result is stored as empty rather than as null.
                activity.indexMap = iM.orEmpty()
            }
            gate.release()
        }
    }
}
