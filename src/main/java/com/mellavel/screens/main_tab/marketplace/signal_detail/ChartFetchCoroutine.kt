/*
 * Requests a signal's chart data by numeric ID and stores the result on the detail activity. The
 * callback switches to the main dispatcher before it touches the activity. On error it logs the
 * message to Crashlytics and leaves the activity's earlier chart data as it was. It releases the
 * gate once per invocation, whatever the outcome.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.API.Hopper.Signal.GetChartData.SignalChartData
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixMarketplace

object ChartFetchCoroutine {
    fun start(signalId: String?, activity: SignalDetailActivity, gate: CallbackGate) {
        // signalId must be non-null and parse as an Int, such as "42"; otherwise this throws
        // before any request is made.
        PelmelixMarketplace.getSignalChartData(signalId!!.toInt(), ChartFetchCallback(activity, gate))
    }

    class ChartFetchCallback(
        private val activity: SignalDetailActivity,
        private val gate: CallbackGate
    ) : (Map<String, List<SignalChartData>>?, HopperAPIError?) -> Unit {
        override fun invoke(data: Map<String, List<SignalChartData>>?, error: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (error != null) {
                    print(error)
                    val errMsg = error.errMessage
                    FirebaseCrashlytics.getInstance().log(errMsg ?: "")
                } else {
                    activity.chartData = data ?: mapOf()
                }

                gate.release()
            }
        }
    }
}
