// Stand-in for RevenueCat's Price: a product's price as shown and its currency.
package com.revenuecat.purchases.models

data class Price(val formatted: String, val currencyCode: String)
