// Stand-in for RevenueCat's CustomerInfo: the products a customer has bought (none, from the unpaid backend).
package com.revenuecat.purchases

data class CustomerInfo(val allPurchasedSkus: Set<String>)
