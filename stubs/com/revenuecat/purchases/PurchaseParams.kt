// Stand-in for RevenueCat's PurchaseParams: the activity and the product of a purchase.
package com.revenuecat.purchases

import android.app.Activity
import com.revenuecat.purchases.models.StoreProduct

class PurchaseParams private constructor(val activity: Activity, val storeProduct: StoreProduct) {

    class Builder(private val activity: Activity, private val storeProduct: StoreProduct) {
        fun build(): PurchaseParams = PurchaseParams(activity, storeProduct)
    }
}
