/*
 * Takes the result of a store product query, picks the first product whose id begins with the
 * wanted id, and hands it to the onboarding screen's purchaseProduct2; errors and misses are only
 * logged. The id sits in a Ref.ObjectRef, so it is read when the result arrives, not when the
 * callback is built.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import android.util.Log
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct
import kotlin.jvm.internal.Ref

class ProductLookupCallback(
    val productId: Ref.ObjectRef<String>,
    val screen: OnboardingMainScreen,
) : GetStoreProductsCallback {
    override fun onError(error: PurchasesError) {
        Log.e("StoreProductsError", "Error fetching products: ${error.message}")
    }

    override fun onReceived(storeProducts: List<StoreProduct>) {
        Log.i("StoreProducts", "Received products: $storeProducts")
        // find keeps list order and stops at the first prefix match, so an id "a" matches "a:p1m"
        // and also any later "ab…" id if that one comes first.
        val foundProduct = storeProducts.find { product ->
            product.id.startsWith(productId.element)
        }
        if (foundProduct != null) {
            Log.i("ProductFound", "Matching product found: $foundProduct")
            screen.purchaseProduct2(foundProduct)
        } else {
            Log.i("ProductNotFound", "Product with ID ${productId.element} not found")
        }
    }
}
