package app.viewtypes

enum class ExchangeViewType(val viewType: Int) {
    EXCHANGE_VIEW_HOLDER(0),
    PARTNER_VIEW_HOLDER(1),
    PELMELIX_VIEW_HOLDER(2),
    TITLE_VIEW_HOLDER(3),
    COINBASE_VIEW_HOLDER(4);

    val value get() = viewType
}
