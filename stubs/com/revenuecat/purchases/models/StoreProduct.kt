// Stand-in for RevenueCat's StoreProduct: a product the store lists, with its id and price.
package com.revenuecat.purchases.models

data class StoreProduct(val id: String, val price: Price)
