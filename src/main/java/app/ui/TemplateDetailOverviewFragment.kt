/*
 * Shows the details of either a marketplace template or a plain template in an inflated layout.
 * Callers hand in the item and a list of exchanges through the two bind methods, which store them
 * and redraw only once the views exist. onCreateView inflates the layout, looks up the views,
 * attaches the currency list, and then calls updateContent, so data bound before the view was
 * created still appears. updateContent prefers marketplaceTemplate over template and turns
 * comma-separated exchange keys into display names using exchangeList. showScreen and trackScreen
 * show and dismiss the shared LoaderManager loader.
 */
package app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import app.image.CircleTransformation
import app.marketplace.SelectedCurrencyAdapter
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.seller_detail.SellerDetailActivity
import com.squareup.picasso.Picasso
import unnamed.Exchange
import unnamed.MarketplaceTemplate
import unnamed.Template

class TemplateDetailOverviewFragment : Fragment() {

    /**
     * When non-null, this wins over template in updateContent; bindMarketplaceTemplate with a null
     * argument does not clear it.
     */
    var marketplaceTemplate: MarketplaceTemplate? = null

    /**
     * Displayed only while marketplaceTemplate is null.
     */
    var template: Template? = null

    /**
     * Lookup table matching exchange keys to display names; replaced on every bind that carries a
     * non-null item.
     */
    var exchangeList: List<Exchange> = listOf()
    /**
     * Given to each SelectedCurrencyAdapter built in setupCurrencyList and updateContent; it is
     * public and mutable, so callers supply its contents.
     */
    var currencies: MutableList<String> = arrayListOf()

    /**
     * These views are assigned in bindViews from root; reading one before onCreateView has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var title: TextView
    lateinit var price: TextView
    lateinit var rateCount: TextView
    lateinit var downloadCount: TextView
    lateinit var sellerName: TextView
    lateinit var sellerLogo: ImageView
    lateinit var description: TextView
    lateinit var hiddenConfiguration: TextView
    lateinit var exchanges: TextView
    lateinit var botType: TextView
    lateinit var baseCurrency: TextView
    lateinit var strategyView: ConstraintLayout
    lateinit var strategyTitle: TextView
    lateinit var strategyImage: ImageView
    lateinit var strategyName: TextView
    lateinit var strategyRatingBar: RatingBar
    lateinit var strategyDownloadCount: TextView
    lateinit var sellerButton: CardView
    lateinit var currencyRecycler: RecyclerView
    lateinit var backButton: ImageView
    lateinit var ratingBar: RatingBar

    /**
     * Set by onCreateView before bindViews, which finds every view inside it.
     */
    lateinit var root: View

    /**
     * The seller id extra is null when no marketplace template is bound; REORDER_TO_FRONT brings
     * an existing SellerDetailActivity in the task forward instead of stacking a new one.
     */
    fun openSellerDetail() {
        startActivity(Intent(activity, SellerDetailActivity::class.java).apply {
            putExtra("marketplaceAllItemsType", "template")
            putExtra("sellerId", marketplaceTemplate?.sellerId)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        })
    }

    /**
     * Shows the loader on the hosting activity; trackScreen dismisses it through the same
     * LoaderManager instance.
     */
    fun showScreen() {
        LoaderManager.getInstance().showLoader(activity)
    }

    fun trackScreen() {
        LoaderManager.getInstance().dismissLoader()
    }

    /**
     * Lays the currencies out in one horizontal, non-reversed row; the adapter is built from the
     * field this.currencies.
     */
    fun setupCurrencyList() {
        val currencies = arrayListOf<String>()
        currencyRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        currencyRecycler.adapter = SelectedCurrencyAdapter(this.currencies)
    }

    fun bindMarketplaceTemplate(
        marketplaceTemplate: MarketplaceTemplate?,
        exchanges: List<Exchange>
    ) {
        // A null item is ignored, and then the exchanges argument is not stored either, so the
        // previous data stays.
        if (marketplaceTemplate != null) {
            this.exchangeList = exchanges
            this.marketplaceTemplate = marketplaceTemplate
            // title stands in for all views being bound; before onCreateView the data is only
            // stored, and onCreateView's own updateContent call shows it.
            if (::title.isInitialized) updateContent()
        }
    }


    fun bindTemplate(
        template: Template?,
        exchanges: List<Exchange>
    ) {
        if (template != null) {
            this.exchangeList = exchanges
            this.template = template
            // Same rule as bindMarketplaceTemplate: store now, draw now only if views exist.
            if (::title.isInitialized) updateContent()
        }
    }

    /**
     * The when branches are checked in order, so a marketplace template hides a plain one; if both
     * are null no view is touched.
     */
    fun updateContent() {
        when {
            marketplaceTemplate != null -> {
                title.text = marketplaceTemplate!!.name
                botType.text = marketplaceTemplate!!.type
                // A null or empty exchange string leaves the exchanges text as it was.
                if (marketplaceTemplate!!.exchange.orEmpty() != "") {
                    var exchangeCsv = ""
                    var exchangeName: String = ""
                    // Example: "a,b" with exchangeList keys a→"Alpha" and b→"Beta" builds
                    // "Alpha,Beta," and the trailing comma is then dropped; keys are not trimmed,
                    // keys with no match are skipped, and a key repeated in exchangeList adds its
                    // name twice.
                    val array = marketplaceTemplate!!.exchange.orEmpty().split(",")
                    for (i in array) {
                        for (e in exchangeList) {
                            if (i == e.exchangeKey) {
                                exchangeCsv += e.name + ","
                            }
                        }
                    }
                    if (exchangeCsv.isNotEmpty() && exchangeCsv.last() == ',') {
                        exchangeCsv = exchangeCsv.dropLast(1)
                    }
                    // The exact value "all" shows "All" whatever the lookup produced.
                    exchangeName =
                        if (marketplaceTemplate!!.exchange.orEmpty() != "all") exchangeCsv else "All"
                    exchanges.text = exchangeName
                }
                // A null base currency shows as empty text.
                baseCurrency.text =
                    marketplaceTemplate!!.baseCurrency.orEmpty().uppercase()
                sellerName.text = marketplaceTemplate!!.sellerName
                // Picasso loads the seller logo asynchronously and crops it to a circle.
                Picasso.get()
                    .load(marketplaceTemplate!!.sellerLogo)
                    .transform(CircleTransformation()).into(sellerLogo)
                description.text = marketplaceTemplate!!.description
                // Localized rate label followed by the vote count in parentheses, for example
                // "(12)".
                rateCount.text =
                    (context ?: requireActivity()).getString(R.string.rate) + "(" + marketplaceTemplate!!.totalVotes + ")"
                // A null or empty dependent strategy list hides and disables the strategy card;
                // otherwise only the first strategy is shown.
                if ((marketplaceTemplate!!.dependentStrategies?.size ?: 0) == 0) {
                    strategyView.isEnabled = false
                    strategyView.visibility = View.GONE
                } else {
                    if (marketplaceTemplate!!.dependentStrategies != null) {
                        strategyView.isEnabled = true
                        strategyView.visibility = View.VISIBLE
                        strategyName.text =
                            marketplaceTemplate!!.dependentStrategies?.get(0)?.name ?: ""
                        Picasso.get()
                            .load(marketplaceTemplate!!.dependentStrategies?.get(0)?.logo)
                            .into(strategyImage)
                        strategyRatingBar.rating =
                            marketplaceTemplate!!.dependentStrategies?.get(0)?.rating?.toFloat() ?: 0f
                        // The first strategy's vote count goes in parentheses.
                        strategyDownloadCount.text = "(" + marketplaceTemplate!!.dependentStrategies?.get(0)?.totalVotes + ")"
                    } else {
                        strategyView.isEnabled = false
                        strategyView.visibility = View.GONE
                    }
                }
                // Setting a listener on each refresh replaces the previous one.
                sellerButton.setOnClickListener { openSellerDetail() }

                // Exact string comparison: null or "0.00" shows the localized free label, and any
                // other value is shown unchanged.
                if (marketplaceTemplate!!.price != null) {
                    if (marketplaceTemplate!!.price != "0.00")
                        price.text = marketplaceTemplate!!.price
                    else
                        price.text = (context ?: requireActivity()).getString(R.string.free)
                } else {
                    price.text = (context ?: requireActivity()).getString(R.string.free)
                }

                // A new adapter goes in on every refresh; passing true removes and recycles the
                // views already in the list.
                currencyRecycler.swapAdapter(
                    SelectedCurrencyAdapter(
                        currencies
                    ), true
                )

                var sumRatings = 0.0
                val allReviews = marketplaceTemplate!!.reviews?.data.orEmpty()
                allReviews.forEach { itReview -> sumRatings += itReview.rating?.toDouble() ?: 0.0 }
                // Sales and rating arrive as strings; a null rating becomes 0, and a non-numeric
                // one makes toFloat throw NumberFormatException.
                downloadCount.text = marketplaceTemplate!!.sales
                ratingBar.numStars = 5
                // With five stars and step 1 the shown rating rounds to whole stars, so 3.6
                // appears as 4; the indicator flag makes the bar read-only.
                ratingBar.stepSize = 1f
                ratingBar.rating = (marketplaceTemplate!!.rating ?: "0.0").toFloat()
                ratingBar.setIsIndicator(true)

                // Any non-null hiddenConfiguration counts as yes; the localized word is
                // lowercased.
                if (marketplaceTemplate!!.hiddenConfiguration != null) hiddenConfiguration.text =
                    (context ?: requireActivity()).getString(R.string.yes).lowercase()
                else hiddenConfiguration.text = (context ?: requireActivity()).getString(R.string.no).lowercase()
            }
            // Plain templates carry no seller, price, votes or rating here, so these fields get
            // "-" or zero, the strategy card is hidden and the seller card's click is removed.
            template != null -> {
                title.text = template!!.name
                botType.text = template!!.type
                if (template!!.exchange.orEmpty() != "") {
                    var exchangeCsv = ""
                    var exchangeName: String = ""
                    val array = template!!.exchange.orEmpty().split(",")
                    for (i in array) {
                        for (e in exchangeList) {
                            if (i == e.exchangeKey) {
                                exchangeCsv += e.name + ","
                            }
                        }
                    }
                    if (exchangeCsv.isNotEmpty() && exchangeCsv.last() == ',') {
                        exchangeCsv = exchangeCsv.dropLast(1)
                    }
                    exchangeName =
                        if (template!!.exchange.orEmpty() != "all") exchangeCsv else "All"
                    exchanges.text = exchangeName
                }
                baseCurrency.text =
                    template!!.baseCurrency.orEmpty().uppercase()
                sellerName.text = ""
                description.text = template!!.description
                rateCount.text = (context ?: requireActivity()).getString(R.string.rate) + "(" + "-" + ")"
                strategyView.isEnabled = false
                strategyView.visibility = View.GONE
                sellerButton.setOnClickListener(null)

                price.text = "-"

                currencyRecycler.swapAdapter(
                    SelectedCurrencyAdapter(
                        currencies
                    ), true
                )

                downloadCount.text = "-"
                ratingBar.numStars = 5
                ratingBar.stepSize = 1f
                ratingBar.rating = 0f
                ratingBar.setIsIndicator(true)

                // Plain templates always show the localized "no" here.
                hiddenConfiguration.text = (context ?: requireActivity()).getString(R.string.no)
            }
        }
    }

    /**
     * Every id must exist in fragment_template_detail_overview, since each result goes into a
     * non-null lateinit property.
     */
    fun bindViews() {
        title = root.findViewById(R.id.templateDetailTitleText)
        price = root.findViewById(R.id.templateDetailPriceText)
        rateCount = root.findViewById(R.id.templateDetailRateCountText)
        downloadCount = root.findViewById(R.id.templateDetailDownloadCount)
        sellerName = root.findViewById(R.id.templateDetailSellerName)
        sellerLogo = root.findViewById(R.id.templateDetailSellerLogo)
        description = root.findViewById(R.id.templateDetailDescription)
        hiddenConfiguration = root.findViewById(R.id.templateDetailHiddenConfigurationValue)
        exchanges = root.findViewById(R.id.templateDetailExchangeValue)
        botType = root.findViewById(R.id.templateDetailBotTypeValue)
        baseCurrency = root.findViewById(R.id.templateDetailBaseCurrencyValue)
        ratingBar = root.findViewById(R.id.templateDetailRatingBar)
        strategyView = root.findViewById(R.id.templateDetailStrategyView)
        strategyTitle = root.findViewById(R.id.templateDetailStrategyTitle)
        strategyName = root.findViewById(R.id.templateDetailStrategyDescription)
        strategyImage = root.findViewById(R.id.templateDetailStrategyImage)
        strategyRatingBar = root.findViewById(R.id.templateDetailStrategyRatingBar)
        strategyDownloadCount = root.findViewById(R.id.templateDetailStrategyDownloadCount)
        sellerButton = root.findViewById(R.id.templateDetailSellerCardView)
        currencyRecycler = root.findViewById(R.id.currencyRecyclerView)
    }

    /**
     * Order matters: updateContent needs the views from bindViews and the layout manager from
     * setupCurrencyList, so it runs last; attachToRoot is false because the fragment manager
     * attaches the returned view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_template_detail_overview, container, false)
        bindViews()
        setupCurrencyList()
        updateContent()
        return root
    }
}
