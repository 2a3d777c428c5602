// Stand-in for RevenueCat's StoreTransaction: a purchase that went through (only a test backend makes one).
package com.revenuecat.purchases.models

data class StoreTransaction(val orderId: String?)
