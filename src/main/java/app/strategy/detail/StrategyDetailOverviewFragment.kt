/*
 * Fragment that shows one MarketStrategy's details: onCreateView inflates the layout, bindViews
 * looks up every view, then bindStrategy copies the strategy's fields into them. The strategy can
 * arrive before or after the view exists. updateStrategy stores it and rebinds only once the views
 * are bound, and onCreateView binds whatever was stored earlier. Tapping the seller card opens
 * SellerDetailActivity for that seller. The prompt methods only show or dismiss the shared
 * LoaderManager loader.
 */
package app.strategy.detail

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.auth.LoaderManager
import app.signal.detail.SignalDetailOverviewFragment
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.seller_detail.SellerDetailActivity
import com.squareup.picasso.Picasso
import java.util.Locale
import unnamed.MarketStrategy

class StrategyDetailOverviewFragment : Fragment() {

    /**
     * Stays null until updateStrategy supplies a non-null strategy; while null, bindStrategy
     * leaves the layout as inflated.
     */
    var marketStrategy: MarketStrategy? = null

    lateinit var title: TextView
    lateinit var price: TextView
    lateinit var rateCount: TextView
    lateinit var ratingBar: RatingBar
    lateinit var downloadCount: TextView
    lateinit var sellerName: TextView
    lateinit var sellerLogo: ImageView
    lateinit var description: TextView
    lateinit var hiddenConfiguration: TextView
    lateinit var refundable: TextView
    lateinit var onlyForHero: TextView
    lateinit var sellerButton: CardView

    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_strategy_detail_overview, container, false)

        // bindViews must run first because it assigns the lateinit views that bindStrategy writes
        // to; reading one unassigned throws UninitializedPropertyAccessException.
        bindViews()
        bindStrategy()
        return rootView
    }

    fun bindViews() {
        title = rootView.findViewById(R.id.strategyDetailTitleText)
        price = rootView.findViewById(R.id.strategyDetailPriceText)
        rateCount = rootView.findViewById(R.id.strategyDetailRateCountText)
        ratingBar = rootView.findViewById(R.id.strategyDetailRatingBar)
        downloadCount = rootView.findViewById(R.id.strategyDetailDownloadCount)
        sellerName = rootView.findViewById(R.id.strategyDetailSellerName)
        sellerLogo = rootView.findViewById(R.id.strategyDetailSellerLogo)
        description = rootView.findViewById(R.id.strategyDetailDescription)
        hiddenConfiguration = rootView.findViewById(R.id.strategyDetailHiddenConfigurationValue)
        refundable = rootView.findViewById(R.id.strategyDetailRefundableValue)
        onlyForHero = rootView.findViewById(R.id.strategyDetailOnlyForHeroValue)
        sellerButton = rootView.findViewById(R.id.strategyDetailSellerCardView)
    }

    fun bindStrategy() {
        if (marketStrategy == null) return

        title.text = marketStrategy?.name
        downloadCount.text = marketStrategy?.sales
        sellerName.text = marketStrategy?.sellerName

        Picasso
                .get()
                .load(marketStrategy?.sellerLogo)
                .transform(SignalDetailOverviewFragment.CircleTransformation())
                .into(sellerLogo)

        description.text = marketStrategy?.description

        refundable.text = "-"
        onlyForHero.text = "-"

        // When context is null, requireActivity is tried instead, and it throws
        // IllegalStateException if the fragment is not attached.
        rateCount.text = "${(context ?: requireActivity()).getString(R.string.rate)} (${marketStrategy?.totalVotes})"
        ratingBar.numStars = 5
        ratingBar.stepSize = 1f
        // The rating arrives as text: null becomes "0.0", "3.5" becomes 3.5f, and a non-numeric
        // string makes toFloat throw NumberFormatException.
        val rating = (marketStrategy?.rating ?: "0.0").toFloat()
        ratingBar.rating = rating

        val priceTxt = marketStrategy?.price
        // Only null or exactly "0.00" shows the upper-cased free label; "9.99" with currency "USD"
        // shows "USD 9.99".
        if (priceTxt == null || priceTxt == "0.00")
            this.price.text = (context ?: requireActivity()).getString(R.string.free).uppercase(Locale.ROOT)
        else priceTxt?.let {
            this.price.text = "${marketStrategy?.priceCurrency} ${marketStrategy?.price}"
        }

        // Any non-null hiddenConfiguration counts as yes, whatever its content.
        if (marketStrategy?.hiddenConfiguration != null) {
            hiddenConfiguration.text = (context ?: requireActivity()).getString(R.string.yes).lowercase(Locale.ROOT)
        } else {
            hiddenConfiguration.text = (context ?: requireActivity()).getString(R.string.no).lowercase(Locale.ROOT)
        }

        // Each bind sets a new listener, which replaces the previous one.
        sellerButton.setOnClickListener {
            openSellerDetail()
        }
    }

    fun openSellerDetail() {
        // The seller id comes from the current strategy; REORDER_TO_FRONT brings an existing
        // SellerDetailActivity in the task forward instead of stacking a new one.
        val intent = Intent(activity, SellerDetailActivity::class.java)
        intent.putExtra("marketplaceAllItemsType", "strategy")
        intent.putExtra("sellerId", marketStrategy?.sellerId)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun updateStrategy(strategy: MarketStrategy?) {
        if (strategy == null) return
        marketStrategy = strategy
        // An initialized title means onCreateView has bound the views; before that, the strategy
        // is only stored and onCreateView binds it later.
        if (::title.isInitialized) bindStrategy()
    }

    /**
     * Shows the LoaderManager singleton's loader over the current activity; hideLoginPrompt
     * dismisses it.
     */
    fun showLoginPrompt() {
        LoaderManager
                .getInstance()
                .showLoader(activity)
    }

    fun hideLoginPrompt() {
        LoaderManager
                .getInstance()
                .dismissLoader()
    }
}
