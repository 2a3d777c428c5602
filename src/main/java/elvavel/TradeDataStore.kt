package elvavel

class TradeDataStore
