package app.trademodels

/**
 * One row of the manual-buy list. The row's expansion state is kept here, so it survives recycling.
 */
class ManualBuyItem(
    val title: String,
    val firstItemHint: String,
    val secondItemHint: String,
    private var expanded: Boolean = false,
    private val switchVisible: Boolean = false,
    private val bottomLine2Visible: Boolean = false,
    private val firstItemHidden: Boolean = false,
    private val currencyTextVisible: Boolean = false,
    private val currencyLineVisible: Boolean = false,
) {
    fun isExpanded() = expanded
    fun setExpanded(value: Boolean) { expanded = value }
    fun isSwitchVisible() = switchVisible
    fun isBottomLine2Visible() = bottomLine2Visible
    fun isFirstItemHidden() = firstItemHidden
    fun isCurrencyTextVisible() = currencyTextVisible
    fun isCurrencyLineVisible() = currencyLineVisible
}
