/*
 * Asks the backend for the selected signal's subscription plan, stores on the activity whether it
 * is subscribed, and redraws tabs and action buttons on the main thread.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import app.auth.LoaderManager
import unnamed.PelmelixUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlanLookupCoroutine(private val activity: SignalDetailActivity){
    fun run(){
        try {
            // A null planId becomes 0; a non-numeric one throws and only the tabs refresh.
            PelmelixUser.getOneSubscriptionPlan(Integer.parseInt(activity.selectedSignal?.planId ?: "0")){ plan, e ->
                CoroutineScope(Dispatchers.Main).launch {
                    // On error isPurchased keeps its old value.
                    if(e != null){
                        print(e)
                    }else{
                        activity.isPurchased = plan != null && plan.subscribed == 1
                    }

                    activity.refreshTabs()
                    activity.updateActionButtons()
                }
            }
        }catch (ex: Exception){
            CoroutineScope(Dispatchers.Main).launch {
                activity.refreshTabs()
            }
        }
        LoaderManager.instance.dismissLoader()
    }
}
