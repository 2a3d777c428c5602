package unnamed

import app.analytics.ExchangeTick

typealias Ticker = ExchangeTick
