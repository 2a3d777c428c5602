package app.percentage

data class SubscriptionItem(
    val title: String?,
    val subscription: String?,
    val currencyCode: String?,
    val price: String?,
    val period: String?
) {
    val description get() = subscription
    val currency get() = currencyCode
    val amount get() = price
    val duration get() = period
    val planName get() = title
}
