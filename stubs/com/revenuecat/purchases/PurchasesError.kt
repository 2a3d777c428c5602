// Stand-in for RevenueCat's PurchasesError: why a store or purchase call did not succeed.
package com.revenuecat.purchases

data class PurchasesError(val message: String)
