// Stand-in for RevenueCat's ReceiveCustomerInfoCallback: the answer to Purchases.getCustomerInfo.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError

interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)

    fun onError(error: PurchasesError)
}
