package unnamed

class ExchangeForexRates
