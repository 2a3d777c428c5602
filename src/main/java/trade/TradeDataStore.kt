package trade

class TradeDataStore
