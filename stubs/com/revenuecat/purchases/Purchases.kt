// Stand-in for RevenueCat's Purchases SDK (billing). It answers UNPAID: every answer comes from Purchases.backend,
// and the only PurchasesBackend in the app is the unpaid one: the store lists a product for each id asked for,
// the customer owns nothing, and every purchase ends in PurchaseCallback.onError as one that did not go through.
// Only test code can make it paid, by installing its own PurchasesBackend in Purchases.backend; no app code,
// setting, date, system property or start path changes it. Answers arrive on the main thread, as the SDK's do.
package com.revenuecat.purchases

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct
import java.util.UUID

class Purchases private constructor() {
    private var appUserId = "anonymous-" + UUID.randomUUID()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun logIn(newAppUserID: String) {
        debugLog("logIn $newAppUserID")
        appUserId = newAppUserID
    }

    fun getProducts(productIds: List<String>, callback: GetStoreProductsCallback) {
        mainHandler.post { callback.onReceived(backend.getProducts(productIds)) }
    }

    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        mainHandler.post { callback.onReceived(backend.getCustomerInfo(appUserId)) }
    }

    fun purchase(purchaseParams: PurchaseParams, callback: PurchaseCallback) {
        purchaseProduct(purchaseParams.activity, purchaseParams.storeProduct, callback)
    }

    fun purchaseProduct(activity: Activity, storeProduct: StoreProduct, callback: PurchaseCallback) {
        debugLog("purchase ${storeProduct.id} for $appUserId")
        mainHandler.post { backend.purchase(activity, storeProduct, appUserId, callback) }
    }

    companion object {
        private var instance: Purchases? = null

        @JvmStatic
        var debugLogsEnabled = false

        @VisibleForTesting
        @JvmStatic
        var backend = PurchasesBackend()

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure has not been called")

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases {
            debugLog("configured with key ${configuration.apiKey}")
            return Purchases().also { instance = it }
        }

        private fun debugLog(message: String) {
            if (debugLogsEnabled) Log.d("Purchases", message)
        }
    }
}
