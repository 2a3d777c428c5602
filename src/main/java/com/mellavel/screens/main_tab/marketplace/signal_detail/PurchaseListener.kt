/*
 * Receives the outcome of a RevenueCat purchase and, on success, passes the transaction's order id
 * to the activity to complete the purchase.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreTransaction

class PurchaseListener(private val activity: SignalDetailActivity): PurchaseCallback {
    override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
        // A null order id is passed as an empty string.
        activity.purchaseWithTransaction(storeTransaction.orderId ?: "")
    }

    override fun onError(error: PurchasesError, userCancelled: Boolean) {

    }
}
