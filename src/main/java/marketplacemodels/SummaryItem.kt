package marketplacemodels

data class SummaryItem(val name: String?, val rateCount: String?, val price: String?)
