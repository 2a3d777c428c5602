package pelmelix.android.sdk.SharedModels.Hopper.Enums

enum class HopperBotType {
    COPY_TRADING_HOPPER,
    MARKET_MAKER_HOPPER,
    INDEX_FUND_HOPPER,
    EXCHANGE_ARBITRAGE_HOPPER
}
