/*
 * Turns a store product query result into price entries for three known monthly subscription ids
 * and saves them in TradingBotConfig.connectionGuide. Titles, pack names and the period come from
 * the screen's string resources. Price and currency come from each product. Ids outside the three
 * are skipped, and the entries keep the order of the received list. An empty or unmatched result
 * stores an empty list in place of any earlier value. Query errors go to PurchasesErrorLogger on
 * the main dispatcher through the given scope.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import android.util.Log
import app.botconfig.TradingBotConfig
import app.percentage.SubscriptionItem
import com.mellavel.R
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SubscriptionPricesCallback(
    val screen: OnboardingMainScreen,
    val scope: CoroutineScope
) : GetStoreProductsCallback {

    override fun onError(error: PurchasesError) {
        // The error is handed to PurchasesErrorLogger inside a coroutine on the main thread of the
        // supplied scope, so it runs only while that scope is active.
        scope.launch(Dispatchers.Main) {
            PurchasesErrorLogger(error)()
        }
    }

    override fun onReceived(storeProducts: List<StoreProduct>) {
        // Prepare list of product data
        val subscriptionDataList = mutableListOf<SubscriptionItem>()
        Log.i("GetPrices", "Received products: $storeProducts")

        for (storeProduct in storeProducts) {
            // The store's already formatted price string is kept as is, and the currency code is
            // stored beside it.
            val price = storeProduct.price.formatted
            // The outer when acts as a filter, so only these three ids build an entry.
            when (storeProduct.id) {
                "com.pelmelix.mobile.explorer_hopper:p1m",
                "com.pelmelix.mobile.adventure_hopper:p1m",
                "com.pelmelix.mobile.hero_hopper:p1m" -> {
                    Log.i("GetPrices", "Matching product found: ${storeProduct.id}")
                    // Only the three ids reach here, so else stands for the third id and gives the
                    // hero entry.
                    val productData = when (storeProduct.id) {
                        "com.pelmelix.mobile.explorer_hopper:p1m" -> SubscriptionItem(
                            title = screen.getString(R.string.explorer),
                            subscription = screen.getString(R.string.starter_pack).uppercase(),
                            currencyCode = storeProduct.price.currencyCode,
                            price = price, period = screen.getString(R.string.month)
                        )
                        "com.pelmelix.mobile.adventure_hopper:p1m" -> SubscriptionItem(
                            title = screen.getString(R.string.adventure),
                            subscription = screen.getString(R.string.med_pack).uppercase(),
                            currencyCode = storeProduct.price.currencyCode,
                            price = price, period = screen.getString(R.string.month)
                        )
                        else -> SubscriptionItem(
                            title = screen.getString(R.string.hero),
                            subscription = screen.getString(R.string.pro_pack).uppercase(),
                            currencyCode = storeProduct.price.currencyCode,
                            price = price, period = screen.getString(R.string.month)
                        )
                    }
                    // A duplicate id in the received list would add a second entry for the same
                    // plan.
                    subscriptionDataList.add(productData)
                }
            }
        }

        // Store the prepared prices in the shared config
        Log.i("GetPrices", "Subscription data prepared: $subscriptionDataList")

        val config = TradingBotConfig.instance
        // The list replaces connectionGuide wholesale, even when it is empty.
        config.connectionGuide = subscriptionDataList
    }
}
