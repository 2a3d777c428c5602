/*
 * Fetches the store product for one id through RevenueCat and hands the first match to the
 * activity's purchaseProduct; a failed request or no match is only logged.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import android.util.Log
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct

class ProductLookupCoroutine(private val productId: String, private val activity: SignalDetailActivity){
    fun run(){
        Purchases.sharedInstance.getProducts(listOf(productId), object: GetStoreProductsCallback {
            override fun onError(error: PurchasesError) {
                Log.d("Debug", "Error: ${error.message}")
            }

            override fun onReceived(storeProducts: List<StoreProduct>) {
                // Matches by prefix, so a returned id that begins with productId and carries a
                // longer suffix still counts, and the first such product in the list wins.
                val product = storeProducts.firstOrNull { storeProduct ->
                    storeProduct.id.startsWith(productId)
                }
                if (product != null) {
                    activity.purchaseProduct(product)
                } else{
                    Log.d("Debug", "Product not found")
                }
            }
        })
    }
}
