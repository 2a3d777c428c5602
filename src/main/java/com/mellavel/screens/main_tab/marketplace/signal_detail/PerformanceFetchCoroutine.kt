/*
 * Requests a signal's performance records by numeric ID and copies them into the detail activity.
 * The callback moves to the main dispatcher, logs an error's message to Crashlytics instead of
 * storing anything, and releases the gate once on either path.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixMarketplace
import unnamed.MarketSignalPerformance

object PerformanceFetchCoroutine {
    fun start(signalId: String?, activity: SignalDetailActivity, gate: CallbackGate) {
        PelmelixMarketplace.getSignalPerformance(signalId!!.toInt(), PerformanceFetchCallback(activity, gate))
    }

    class PerformanceFetchCallback(
        private val activity: SignalDetailActivity,
        private val gate: CallbackGate
    ) : (List<MarketSignalPerformance>?, HopperAPIError?) -> Unit {
        override fun invoke(perfs: List<MarketSignalPerformance>?, error: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (error != null) {
                    print(error)
                    val errMsg = error.errMessage
                    FirebaseCrashlytics.getInstance().log(errMsg ?: "")
                } else {
                    // A null list becomes an empty mutable list; otherwise the records are copied
                    // into a new mutable list, so the activity holds a list of its own.
                    activity.performances = perfs?.toMutableList() ?: mutableListOf()
                }

                gate.release()
            }
        }
    }
}
