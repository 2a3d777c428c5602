/*
 * Fetches one marketplace signal by numeric ID, stores it on the detail activity and loads its
 * logo image. Like the chart and performance fetches, the callback does its work on the main
 * dispatcher and releases the gate after either the error or the success branch.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixMarketplace
import unnamed.MarketSignal

object SignalFetchCoroutine {
    fun start(signalId: String?, activity: SignalDetailActivity, gate: CallbackGate) {
        PelmelixMarketplace.getSignal(signalId!!.toInt(), SignalFetchCallback(activity, gate))
    }

    class SignalFetchCallback(
        private val activity: SignalDetailActivity,
        private val gate: CallbackGate
    ) : (MarketSignal?, HopperAPIError?) -> Unit {
        override fun invoke(marketSignal: MarketSignal?, error: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (error != null) {
                    print(error)
                    val errMsg = error.errMessage
                    FirebaseCrashlytics.getInstance().log(errMsg ?: "")
                } else {
                    // With no error the signal must be non-null; the assertion also lets the next
                    // lines use it without null checks.
                    activity.selectedSignal = marketSignal!!

                    // Load the signal logo
                    Picasso.get()
                        .load(marketSignal.logo)
                        .into(activity.signalLogo)
                }

                gate.release()
            }
        }
    }
}
