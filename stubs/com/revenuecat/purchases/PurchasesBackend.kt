// Part of the stand-in for RevenueCat's Purchases SDK: the store and billing service behind Purchases. This class
// is the unpaid answer and the only one the app uses; test code alone may put a subclass in Purchases.backend.
package com.revenuecat.purchases

import android.app.Activity
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

open class PurchasesBackend {

    /** One product per id; the hopper plans are monthly subscriptions, listed under their base plan "<id>:p1m". */
    open fun getProducts(productIds: List<String>): List<StoreProduct> = productIds.map { id ->
        StoreProduct(if (HOPPER_PLAN.matches(id)) "$id:p1m" else id, LIST_PRICE)
    }

    open fun getCustomerInfo(appUserId: String): CustomerInfo = CustomerInfo(emptySet())

    open fun purchase(activity: Activity, product: StoreProduct, appUserId: String, callback: PurchaseCallback) {
        callback.onError(PurchasesError("The purchase of ${product.id} did not go through: no billing service on this device."), false)
    }

    private companion object {
        val HOPPER_PLAN = Regex(".*_hopper(_\\d+)?")
        val LIST_PRICE = Price(
            NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance("USD") }.format(9.99),
            "USD"
        )
    }
}
