package app.subscriptiondata

class DetailItem(val text: String)
