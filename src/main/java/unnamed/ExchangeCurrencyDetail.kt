package unnamed

class ExchangeCurrencyDetail
