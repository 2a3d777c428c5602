// Stand-in for RevenueCat's PurchasesConfiguration: the context and public API key given to Purchases.configure.
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {

    class Builder(private val context: Context, private val apiKey: String) {
        fun build(): PurchasesConfiguration = PurchasesConfiguration(context, apiKey)
    }
}
