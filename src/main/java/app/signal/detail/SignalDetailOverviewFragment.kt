/*
 * Shows the details of one market signal on an overview screen. A host passes in the signal and
 * the known exchanges through setSignalData, which stores them and fills the views only if
 * onCreateView has already bound them. Otherwise onCreateView fills them after binding, so either
 * call order ends with populated views. populateViews turns the signal's fields into text, maps
 * its comma-separated exchange keys to display names, and averages its review ratings for the
 * rating bar. The seller card opens the seller detail screen, and the nested Picasso
 * transformation crops the seller logo to a circle.
 */
package app.signal.detail

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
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
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.seller_detail.SellerDetailActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.Exchange
import unnamed.MarketSignal
import kotlin.math.min

class SignalDetailOverviewFragment : Fragment() {

    //ui variables
    lateinit var root: View
    lateinit var title: TextView
    lateinit var price: TextView
    lateinit var rateCount: TextView
    lateinit var downloadCount: TextView
    lateinit var sellerName: TextView
    lateinit var sellerLogo: ImageView
    lateinit var description: TextView
    lateinit var subscriptionFee: TextView
    lateinit var exchanges: TextView
    lateinit var refundable: TextView
    lateinit var averageProfitBuySignal: TextView
    lateinit var totalBuySignal: TextView
    lateinit var averageProfitSellSignal: TextView
    lateinit var totalSellSignal: TextView
    lateinit var performanceDescription: TextView
    lateinit var sellerButton: CardView
    lateinit var backButton: ImageView
    lateinit var ratingBar: RatingBar
    //data variables
    var signal: MarketSignal? = null
    /**
     * Exchanges used to turn the signal's exchange keys into names. It stays empty until
     * setSignalData runs, and while it is empty no names are found.
     */
    var exchangeList: List<Exchange> = listOf()

    /**
     * Opens the seller detail screen for the current signal's seller. With REORDER_TO_FRONT, a
     * running instance of that activity is brought forward instead of a new one being stacked. The
     * seller id extra is null if no signal has been set.
     */
    fun openSellerDetail() {
        val intent = Intent(activity, SellerDetailActivity::class.java)
        intent.putExtra("marketplaceAllItemsType", "signal")
        intent.putExtra("sellerId", signal?.sellerId)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    /**
     * Hides the shared loader through the LoaderManager singleton. trackDetailViewWithActivity is
     * the call that shows it.
     */
    fun trackDetailView() {
        LoaderManager.getInstance().dismissLoader()
    }

    fun setSignalData(marketSignal: MarketSignal?, exchanges: List<Exchange>) {
        // A null signal is ignored, so the earlier data and views stay as they were.
        if (marketSignal == null) return

        exchangeList = exchanges
        signal = marketSignal
        // Views are only bound once onCreateView has run
        if (::title.isInitialized) {
            populateViews()
        }
    }

    fun populateViews() {
        val signal = signal ?: return
        // Dispatchers.Main posts the work to the UI thread, so the view updates run after the
        // current call returns, even when setSignalData is called from another thread.
        CoroutineScope(Dispatchers.Main).launch {
            // The seller card is hidden when there is no seller id to open.
            if (signal.sellerId == null || signal.sellerId == "") {
                sellerButton.visibility = View.GONE
                sellerButton.isEnabled
            } else {
                sellerButton.visibility = View.VISIBLE
                sellerButton.isEnabled
            }

            title.text = signal.name

            // Only the exact string "0.00" counts as free. Any other text, such as "0", is shown
            // after its currency, e.g. "USD 9.99".
            if (signal.subscription_fee == "0.00") {
                subscriptionFee.text = "FREE"
                price.text = "FREE"
            } else {
                price.text = signal.subscriptionFeeCurrency + " " + signal.subscription_fee
            }

            rateCount.text = "${context?.getString(R.string.rate)}(${signal.totalReviews})"

            sellerName.text = signal.sellerName
            Picasso.get().load(signal.sellerLogo).transform(SignalDetailOverviewFragment.CircleTransformation()).into(sellerLogo)

            description.text = signal.description

            // A null exchange field counts as empty, which leaves the exchange text as the layout
            // set it.
            var exchanges = signal.exchanges ?: ""

            if (exchanges != "") {
                // Names follow the key order in the signal, not the order of exchangeList. Unknown
                // keys are dropped, e.g. keys "k1,k2" with only k1 known as "N1" give "N1," before
                // the trailing comma is trimmed.
                var exchangesAux = exchanges.split(",")
                var exchangeListString = ""
                for (exchangeKey in exchangesAux) {
                    for (exchange in exchangeList) {
                        if (exchangeKey == exchange.exchangeKey) {
                            exchangeListString += "${exchange.name},"
                        }
                    }
                }

                // Check if the string is not empty and the last character is a comma
                if (exchangeListString.isNotEmpty() && exchangeListString.last() == ',') {
                    // Remove the last character
                    exchangeListString = exchangeListString.dropLast(1)
                }
                // The key "all" replaces any built list with the localized word for all.
                if (exchanges == "all") {
                    exchangeListString = context?.getString(R.string.all) ?: ""
                }

                this@SignalDetailOverviewFragment.exchanges.text = exchangeListString
            }
            (this@SignalDetailOverviewFragment.exchanges.text as String?)?.replace(",gdax", "coinbasepro")

            // Values are read from the signalDetails map by their label. A missing label gives the
            // view null text.
            averageProfitBuySignal.text =
                signal.signalDetails?.get("Average profit buy signals")
            averageProfitSellSignal.text =
                signal.signalDetails?.get("Average profit sell signals")
            totalBuySignal.text = signal.signalDetails?.get("Total buy signals")
            totalSellSignal.text = signal.signalDetails?.get("Total sell signals")

            sellerButton.setOnClickListener { openSellerDetail() }

            if (signal.subscription_fee == "0.00") {
                subscriptionFee.text = context?.getString(R.string.free)
            } else {
                subscriptionFee.text =
                    signal.subscriptionFeeCurrency + " " + signal.subscription_fee
            }

            // Any value other than 0 is shown as yes.
            refundable.text =
                if (signal.isRefundable == 0) context?.getString(R.string.no)
                else context?.getString(R.string.yes)

            // Only reviews with a rating are averaged. A null rating hits continue before the
            // count rises, e.g. ratings 4, 5 and null give 9 / 2 = 4.5.
            var ratingCount = 0
            var rating = 0.0
            for (review in signal.reviews?.data.orEmpty()) {
                rating += review.rating?.toDouble() ?: continue
                ratingCount++
            }

            // This guard leaves the rating at 0 when there are no rated reviews, instead of
            // dividing by zero.
            if (ratingCount > 0) {
                rating /= ratingCount.toDouble()
            }

            // When the subscriber count is null or empty, the number of loaded reviews is shown
            // instead.
            if (signal.totalSubs != null && signal.totalSubs != "") {
                downloadCount.text = signal.totalSubs
            } else {
                downloadCount.text = (signal.reviews?.data?.size ?: 0).toString()
            }
            // Five stars with a step of 1, so the bar shows the averaged value in whole-star
            // steps.
            ratingBar.numStars = 5
            ratingBar.stepSize = 1F

            ratingBar.rating = rating.toFloat()
        }
    }

    /**
     * Looks up the views from root, so it must run after inflation. The title assigned here is
     * what setSignalData checks before it populates.
     */
    fun bindViews() {
        title = root.findViewById(R.id.signalDetailTitleText)
        price = root.findViewById(R.id.signalDetailPriceText)
        rateCount = root.findViewById(R.id.signalDetailRateCountText)
        downloadCount = root.findViewById(R.id.signalDetailDownloadCount)
        sellerName = root.findViewById(R.id.signalDetailSellerName)
        sellerLogo = root.findViewById(R.id.signalDetailSellerLogo)
        description = root.findViewById(R.id.signalDetailDescription)
        subscriptionFee = root.findViewById(R.id.signalDetailSubsciptionFeeValue)
        exchanges = root.findViewById(R.id.signalDetailExchangeValue)
        refundable = root.findViewById(R.id.signalDetailRefundableValue)
        averageProfitBuySignal = root.findViewById(R.id.signalDetailAverageBuyValue)
        totalBuySignal = root.findViewById(R.id.signalDetailBuySignalValue)
        averageProfitSellSignal = root.findViewById(R.id.signalDetailAverageSellValue)
        totalSellSignal = root.findViewById(R.id.signalDetailTotalSellValue)
        performanceDescription = root.findViewById(R.id.signalDetailPerformanceDescription)
        sellerButton = root.findViewById(R.id.signalDetailSellerCardView)
        ratingBar = root.findViewById(R.id.signalDetailRatingBar)
    }

    fun trackDetailViewWithActivity() {
        LoaderManager.getInstance().showLoader(activity)
    }

    /**
     * Inflates, binds, then populates. If setSignalData ran earlier, this populateViews call shows
     * its data; otherwise it returns at once.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_signal_detail_overview, container, false)

        bindViews()
        populateViews()

        return root
    }

    /**
     * Picasso transformation that crops an image to a circle cut from its centred square.
     */
    class CircleTransformation : Transformation {
        override fun transform(source: Bitmap): Bitmap? {
            val size = min(source.width, source.height)

            // The offsets centre the square, e.g. a 200×100 source gives size 100, x = 50, y = 0.
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2

            val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
            // createBitmap may return the source itself for a full-size crop. The source is
            // recycled only when a new bitmap was made, since Picasso expects a transformation to
            // recycle a source it replaces.
            if (squaredBitmap != source) {
                source.recycle()
            }

            // A null config leaves bitmap and canvas null, so the method returns null.
            val bitmap = squaredBitmap.config?.let { Bitmap.createBitmap(size, size, it) }

            val canvas = bitmap?.let { Canvas(it) }
            val paint = Paint()
            // The shader paints with the square's pixels. Drawing a circle of radius size/2 at the
            // centre then copies only the disc into the new bitmap.
            val shader = BitmapShader(
                squaredBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
            )
            paint.shader = shader
            paint.isAntiAlias = true

            val r = size / 2f
            canvas?.drawCircle(r, r, r, paint)

            // The square is no longer needed once it has been drawn into bitmap.
            squaredBitmap.recycle()
            return bitmap
        }

        /**
         * A fixed key, so Picasso treats every use of this transformation as the same one when it
         * caches results.
         */
        override fun key(): String {
            return "circle"
        }
    }
}
