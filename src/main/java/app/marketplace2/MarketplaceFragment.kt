/*
 * Runs a marketplace tab that shows a header for the hopper held in HopperSession, a row of
 * subscription offers, and cards and lists of the best-rated signals, templates and strategies.
 * onCreate starts the header refresh and a local-broadcast receiver for ticker changes.
 * onCreateView inflates the layout, binds views, installs adapters and starts an IO request. That
 * request's callback, HomePageDataHandler, deduplicates and sorts the lists, rebuilds the adapters
 * and top cards, and then asks RevenueCat for three subscription products. StoreProductsCallback
 * turns those products into offer rows, swaps them in and dismisses the loader shown when the
 * request began. The header is redrawn from HopperSession on every ticker broadcast, after the
 * hopper picker closes, and every two seconds through a main-thread Handler that onDestroy clears
 * along with the receiver.
 */
package app.marketplace2

import alert.AlertDialogManager
import dialog.DialogType
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import app.image2.CircleTransformation
import app.market.TickerClient
import app.marketplace3.SignalAdapter
import app.marketplace3.StrategyAdapter
import app.marketplace3.SubscriptionAdapter
import app.marketplace3.TemplateAdapter
import app.percentage.SubscriptionItem
import app.selecthopper.SelectHopperDialogFragment
import unnamed.HopperSubscription as HopperSubscription2
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.MarketplaceAllItemsActivity
import com.mellavel.screens.main_tab.marketplace.signal_detail.SignalDetailActivity
import com.mellavel.screens.main_tab.marketplace.strategy_detail.StrategyDetailActivity
import com.mellavel.screens.main_tab.marketplace.template_detail.TemplateDetailActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.models.StoreProduct
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.PelmelixMarketplace
import unnamed.Hopper
import unnamed.HopperAPIGetHomePageData
import unnamed.MarketItem
import unnamed.MarketSignal
import android.app.Activity
import dialog.DialogResult
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import java.util.Collections

/*
 * Marketplace tab: shows the selected hopper, the subscription offers and the
 * best rated signals, templates and strategies.
 */
class MarketplaceFragment : Fragment() {
    /**
     * Set once in onCreateView. All view lookups in this class, including those in the nested
     * helper classes, go through this inflated layout.
     */
    lateinit var root: View
    lateinit var loaderDialog: Dialog

    lateinit var selectedItem: MarketItem
    var selectedIndex: Int = 0

    lateinit var subTitleText: TextView

    lateinit var strategyRecycler: RecyclerView
    lateinit var signalRecycler: RecyclerView
    lateinit var templateRecycler: RecyclerView

    /**
     * Rating, vote and price views for the two top cards of each section. bindRatingViews binds
     * them, and bindTopSignals, bindTopTemplates and bindTopStrategies write to them, so binding
     * must happen before any home-page data is applied.
     */
    lateinit var signalRatingBar: RatingBar
    lateinit var templateRatingBar: RatingBar
    lateinit var strategyRatingBar: RatingBar

    lateinit var secondSignalRatingBar: RatingBar
    lateinit var secondTemplateRatingBar: RatingBar
    lateinit var secondStrategyRatingBar: RatingBar

    lateinit var signalPrice: TextView
    lateinit var templatePrice: TextView
    lateinit var strategyPrice: TextView

    lateinit var secondSignalPrice: TextView
    lateinit var secondTemplatePrice: TextView
    lateinit var secondStrategyPrice: TextView

    lateinit var signalVoteCount: TextView
    lateinit var templateVoteCount: TextView
    lateinit var strategyVoteCount: TextView

    lateinit var secondSignalVoteCount: TextView
    lateinit var secondTemplateVoteCount: TextView
    lateinit var secondStrategyVoteCount: TextView

    lateinit var viewAllSignals: Button
    lateinit var viewAllStrategies: Button
    lateinit var viewAllTemplates: Button

    lateinit var topSignalFirstItem: ConstraintLayout
    lateinit var topSignalSecondItem: ConstraintLayout

    lateinit var topTemplateFirstItem: ConstraintLayout
    lateinit var topTemplateSecondItem: ConstraintLayout

    lateinit var topStrategyFirstItem: ConstraintLayout
    lateinit var topStrategySecondItem: ConstraintLayout


    /**
     * First holds the fixed entries built in initRecyclers. StoreProductsCallback.onReceived
     * replaces it with an adapter over the products returned by the store.
     */
    lateinit var subsAdapter: SubscriptionAdapter

    var totalCurrency: Double = 0.0
    var startBalance: Double = 0.0
    var baseCurrency: String = ""
    var exchange: String = ""

    /**
     * Guards startAutoScroll so a second call, for example when the view is created again for the
     * same fragment, does not start a second two-second loop.
     */
    var autoRefreshing = false
    /**
     * Bound to the main looper, so the auto-refresh runnable and its re-posts run on the UI
     * thread. onDestroy clears everything posted to it.
     */
    var handler = Handler(Looper.getMainLooper())

    /**
     * Registration happens here rather than in onCreateView, so the ticker receiver lives for the
     * whole fragment instance and is paired with the unregister in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.instance.trackScreen("MarketplaceScreen")
        fetchHopperDetails()
        registerBroadcastReceiver()
    }

    /**
     * The order below matters. bindRatingViews must run before any bindTop* call writes to the
     * lateinit views. initRecyclers must set subsAdapter before StoreProductsCallback can replace
     * it. fetchHomePage only starts the request, and its results arrive later through
     * HomePageDataHandler.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.tab_bar_marketplace, container, false)

        bindRatingViews()

        initRecyclers()

        fetchHomePage()

        loadHopperBalances()

        bindSelectHopperClick()

        updateSubscriptionVisibility()

        startAutoScroll()

        return root
    }

    /**
     * Passing null to removeCallbacksAndMessages removes every pending runnable on the handler,
     * which stops the two-second refresh loop that startAutoScroll keeps re-posting.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterBroadcastReceiver()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Maps the hopper's exchange name to the name TickerClient is given. For example, "binanceus"
     * becomes "binance_us", "gdax" becomes "coinbasepro", any other value passes through
     * unchanged, and no hopper falls back to "binance".
     */
    fun registerBroadcastReceiver() {
        val activeExchange = HopperSession.instance.hopper?.exchange ?: "binance"
        val selectedExchange = when (activeExchange) {
            "binanceus" -> "binance_us"
            "gdax" -> "coinbasepro"
            else -> activeExchange
        }

        TickerClient.instance.selectExchange(selectedExchange)

        // LocalBroadcastManager adds a new entry each time the same receiver is registered. This
        // is why teardownViews unregisters before calling this method again, which keeps one
        // registration.
        LocalBroadcastManager.getInstance(BaseApplication.instance)
            .registerReceiver(updateReceiver, IntentFilter(AppConfig.tickerChangedEvent))
    }

    fun unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(BaseApplication.instance)
            .unregisterReceiver(updateReceiver)
    }

    /**
     * Any non-null broadcast redraws the header from HopperSession. The intent's extras are not
     * read.
     */
    var updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    fetchHopperDetails()
                }
            }
        }
    }

    /**
     * Shows the loader before the request. The loader is dismissed later by disposeAds, either in
     * HomePageDataHandler's error path or in StoreProductsCallback once products arrive or fail.
     */
    fun fetchHomePage() {
        loadDefaultPlaceholder()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The handler is invoked with either a result or an error and receives this
                // fragment, so it can check isAdded before touching views.
                PelmelixMarketplace.getHomePage(HomePageDataHandler(this@MarketplaceFragment))
            } catch (ex: Exception) {
                // This only catches what getHomePage throws while being called here. The crash log
                // line and the error dialog both carry the exception's toString text, and the
                // dialog is shown back on the main thread.
                FirebaseCrashlytics.getInstance().log(ex.toString())
                withContext(Dispatchers.Main) {
                    showErrorDialog(ex.toString())
                }

            }
        }
    }

    /**
     * Filled by applyHomePageData, which assigns new list objects each time rather than changing
     * these in place. For that reason, adapters built in initRecyclers over the starting lists do
     * not see later data.
     */
    var featuredHome: MutableList<MarketItem> = mutableListOf()
    var bestRatedSignals: MutableList<MarketItem> = mutableListOf()
    var bestRatedStrategies: MutableList<MarketItem> = mutableListOf()
    var bestRatedTemplates: MutableList<MarketItem> = mutableListOf()
    var editorsPick: MutableList<MarketItem> = mutableListOf()
    var topSignals: MutableList<MarketItem> = mutableListOf()
    var marketSignals: MutableList<MarketSignal> = mutableListOf()
    var subscriptionItems: MutableList<HopperSubscription2> = mutableListOf()
    var searchQuery: String = ""

    /**
     * A null response leaves every list as it was. The isAdded checks, here and inside the
     * launched block, skip all work once the fragment is detached, because the response can arrive
     * after that.
     */
    fun applyHomePageData(response: HopperAPIGetHomePageData?) {
        if (!isAdded) return
        if (response != null) {
            featuredHome =
                response.featuredHome?.sortedWith(TotalVotesComparator())?.toMutableList()
                    ?: mutableListOf()
            // distinctBy keeps the first item for each id before sorting. For example, ids [7, 3,
            // 7] keep the first 7 and the 3. The stable sort then orders them by rating, highest
            // first.
            bestRatedSignals =
                response.homeBestRatedSignals?.distinctBy({ it.id })?.sortedWith(
                    RatingDescComparator()
                )?.toMutableList() ?: mutableListOf()
            bestRatedStrategies =
                response.homeBestRatedStrategies?.distinctBy({ it.id })?.sortedWith(
                    RatingDescFallbackComparator()
                )?.toMutableList() ?: mutableListOf()
            bestRatedTemplates =
                response.homeBestRatedTemplates?.distinctBy({ it.id })?.sortedWith(
                    RatingDescSortComparator()
                )?.toMutableList() ?: mutableListOf()
            // Editors' picks and top signals are stored in the order the server sent them, without
            // deduplication or sorting.
            editorsPick = response.homeEditorsPick?.toMutableList() ?: mutableListOf()
            topSignals = response.homeTopSignals?.toMutableList() ?: mutableListOf()
            // View updates are posted to the main thread because this method may be reached from
            // the request's callback thread.
            CoroutineScope(Dispatchers.Main).launch {
                if (!isAdded) return@launch
                refreshRecyclerAdapters()
                bindTopSignals()
                bindTopTemplates()
                bindTopStrategies()
            }
        }
    }

    /**
     * Both button labels use the close string, and either label becomes empty when no context is
     * attached. The dismiss callback does nothing.
     */
    fun showErrorDialog(message: String) {
        if (activity != null) {
            AlertDialogManager.instance.show(
                DialogType.ERROR,
                activity!!,
                message,
                context?.getString(R.string.close) ?: "",
                context?.getString(R.string.close) ?: "",
                {}
            )
        }
    }

    /**
     * Shows the shared loader on the host activity. It pairs with disposeAds, which dismisses the
     * same loader.
     */
    fun loadDefaultPlaceholder() {
        LoaderManager.instance.showLoader(activity)
    }

    fun disposeAds() {
        LoaderManager.instance.dismissLoader()
    }

    /**
     * The picker dialog is handed teardownViews as its callback. When that callback runs, the
     * header, ticker registration and offer visibility are refreshed for whichever hopper
     * HopperSession then holds.
     */
    fun bindSelectHopperClick() {
        root.findViewById<ConstraintLayout>(R.id.marketplaceTopButton).setOnClickListener { view ->
            val selectHopperDialog = SelectHopperDialogFragment { teardownViews() }
            selectHopperDialog.show(requireFragmentManager(), "cyvaToDialog")
            // Disabled once the dialog is shown, so a second tap does not open another dialog on
            // top of it; enabled again when the dialog is gone.
            root.findViewById<ConstraintLayout>(R.id.marketplaceTopButton).isEnabled = false
            // When the picker is destroyed, ActivityCheckCoroutine re-enables the top button. It
            // does this only if HopperSession has a current activity; otherwise the button stays
            // disabled.
            selectHopperDialog.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) ActivityCheckCoroutine(this).run() })

        }
    }

    /**
     * New adapters are needed because applyHomePageData replaced the lists. take(4) copies at most
     * four items, so a list of 10 signals shows 4 and a list of 2 shows 2.
     */
    fun refreshRecyclerAdapters() {
        if (!isAdded) return
        val rootView = root
        rootView.findViewById<RecyclerView>(R.id.topSignalRecyclerView)?.let { recycler ->
            recycler.adapter = SignalAdapter(bestRatedSignals.take(4).toMutableList(), recycler.context)
            recycler.adapter?.notifyDataSetChanged()
        }
        rootView.findViewById<RecyclerView>(R.id.bestRatedTemplateRecyclerView)?.let { recycler ->
            recycler.adapter = TemplateAdapter(bestRatedTemplates.take(4).toMutableList(), recycler.context)
            recycler.adapter?.notifyDataSetChanged()
        }
        rootView.findViewById<RecyclerView>(R.id.bestRatedStrategyRecyclerView)?.let { recycler ->
            recycler.adapter = StrategyAdapter(bestRatedStrategies.take(4).toMutableList(), recycler.context)
            recycler.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Called after the hopper picker reports back. Re-registering reads the session hopper's
     * exchange again, so the ticker follows the newly selected hopper. Unregistering first keeps a
     * single receiver registration.
     */
    fun teardownViews()  {

        fetchHopperDetails()

        unregisterBroadcastReceiver()

        registerBroadcastReceiver()

        updateSubscriptionVisibility()
    }

    //PURCHASE OPTIONS
    fun addPurchaseOptions(product: StoreProduct, batches: MutableList<SubscriptionItem>, context: Context) {
        // Products are matched by the "product:base plan" ids RevenueCat reports for
        // subscriptions. An id matching none of the three cases adds nothing, so batches can end
        // up shorter than the product list. Each row uses the store's formatted price and currency
        // code.
        val price = product.price.formatted
        when (product.id) {
            "com.pelmelix.mobile.adventure_hopper:p1m" -> {
                batches.add(
                    SubscriptionItem(
                        context.getString(R.string.adventure),
                        context.getString(R.string.med_pack).uppercase(),
                        product.price.currencyCode,
                        price,
                        context.getString(R.string.month)
                    )
                )
            }
            "com.pelmelix.mobile.hero_hopper:p1m" -> {
                batches.add(
                    SubscriptionItem(
                        context.getString(R.string.hero),
                        context.getString(R.string.pro_pack).uppercase(),
                        product.price.currencyCode,
                        price,
                        context.getString(R.string.month)
                    )
                )
            }
            "com.pelmelix.mobile.explorer_hopper:p1m" -> {
                batches.add(
                    SubscriptionItem(
                        context.getString(R.string.explorer),
                        context.getString(R.string.starter_pack).uppercase(),
                        product.price.currencyCode,
                        price,
                        context.getString(R.string.month)
                    )
                )
            }
        }
    }

    /**
     * Binds the three item lists and the offers list. Each gets its own horizontal
     * LinearLayoutManager, because a RecyclerView LayoutManager can be attached to only one
     * RecyclerView at a time.
     */
    fun initRecyclers() {
        strategyRecycler = root.findViewById(R.id.bestRatedStrategyRecyclerView)
        signalRecycler = root.findViewById(R.id.topSignalRecyclerView)
        templateRecycler = root.findViewById(R.id.bestRatedTemplateRecyclerView)

        // Builds three fixed offer rows in explorer, adventure, hero order with a "$" symbol. They
        // stay on screen until StoreProductsCallback swaps in rows built from the store's
        // products.
        val fakeSubsList = ArrayList<SubscriptionItem>()
        var title = (context ?: requireActivity()).getString(R.string.explorer)
        var packName = (context ?: requireActivity()).getString(R.string.starter_pack).uppercase()
        var pricePerMonth = (context ?: requireActivity()).getString(R.string.month)
        fakeSubsList.add(SubscriptionItem(title, packName, "$", "214.16", pricePerMonth))
        title = (context ?: requireActivity()).getString(R.string.adventure)
        packName = (context ?: requireActivity()).getString(R.string.med_pack).uppercase()
        pricePerMonth = (context ?: requireActivity()).getString(R.string.month)
        fakeSubsList.add(SubscriptionItem(title, packName, "$", "517.5", pricePerMonth))
        title = (context ?: requireActivity()).getString(R.string.hero)
        packName = (context ?: requireActivity()).getString(R.string.pro_pack).uppercase()
        pricePerMonth = (context ?: requireActivity()).getString(R.string.month)
        fakeSubsList.add(SubscriptionItem(title, packName, "$", "1017.5", pricePerMonth))

        val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        val signalLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        val templateLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        val strategyLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // context is preferred and requireContext is the fallback. The item adapters wrap the
        // current lists, which are still the empty starting ones when onCreateView runs before any
        // data arrives.
        subsAdapter = SubscriptionAdapter(context ?: requireContext(), fakeSubsList)
        val convertedSignals = SignalAdapter(bestRatedSignals, context ?: requireContext())
        val convertedTemplates = TemplateAdapter(bestRatedTemplates, context ?: requireContext())
        val convertedStrategies = StrategyAdapter(bestRatedStrategies, context ?: requireContext())

        val recycler = root.findViewById<RecyclerView>(R.id.main_recycler)
        recycler.layoutManager = layoutManager
        recycler.adapter = subsAdapter
        signalRecycler.let {
            it.layoutManager = signalLayoutManager
            it.adapter = convertedSignals
        };

        root.findViewById<RecyclerView>(R.id.bestRatedTemplateRecyclerView).let {
            it.layoutManager = templateLayoutManager
            it.adapter = convertedTemplates
        };
        root.findViewById<RecyclerView>(R.id.bestRatedStrategyRecyclerView).let {
            it.layoutManager = strategyLayoutManager
            it.adapter = convertedStrategies
        };
    }

    /**
     * Copies the session hopper's numbers into fields with defaults. A missing hopper yields 0.0
     * for both balances, "btc" as base currency and "binance" as exchange.
     */
    fun loadHopperBalances() {
        totalCurrency = HopperSession.instance.hopper?.totalCurrency?.toDouble() ?: 0.0
        baseCurrency = HopperSession.instance.hopper?.baseCurrency ?: "btc"
        startBalance = HopperSession.instance.hopper?.startBalance?.toDouble() ?: 0.0
        exchange = HopperSession.instance.hopper?.exchange ?: "binance"
    }

    /**
     * Caches the views that the bindTop* methods write. The strategy card containers are looked up
     * on demand inside bindTopStrategies rather than cached here.
     */
    fun bindRatingViews() {
        signalRatingBar = root.findViewById(R.id.topSignalFirstItemRatingBar)
        templateRatingBar = root.findViewById(R.id.topTemplateFirstItemRatingBar)
        strategyRatingBar = root.findViewById(R.id.topStrategyFirstItemRatingBar)

        secondSignalRatingBar = root.findViewById(R.id.topSignalSecondItemRatingBar)
        secondTemplateRatingBar = root.findViewById(R.id.topTemplateSecondItemRatingBar)
        secondStrategyRatingBar = root.findViewById(R.id.topStrategySecondItemratingBar)

        signalVoteCount = root.findViewById(R.id.topSignalFirstItemRatingBarTotalVotes)
        templateVoteCount = root.findViewById(R.id.topTemplateFirstItemTotalVotes)
        strategyVoteCount = root.findViewById(R.id.topStrategyFirstItemTotalVotes)

        secondSignalVoteCount = root.findViewById(R.id.topSignalSecondItemTotalVotes)
        secondTemplateVoteCount = root.findViewById(R.id.topTemplateSecondItemTotalVotes)
        secondStrategyVoteCount = root.findViewById(R.id.topStrategySecondItemTotalVotes)

        signalPrice = root.findViewById(R.id.topSignalFirstItemPriceText)
        secondSignalPrice = root.findViewById(R.id.topSignalSecondItemPrice)

        templatePrice = root.findViewById(R.id.topTemplateFirstItemPriceText)
        secondTemplatePrice = root.findViewById(R.id.topTemplateSecondItemPrice)

        strategyPrice = root.findViewById(R.id.topStrategyFirstItemPrice)
        secondStrategyPrice = root.findViewById(R.id.topStrategySecondItemPrice)

        viewAllSignals = root.findViewById(R.id.viewAllSignalsButton)
        viewAllTemplates = root.findViewById(R.id.viewAllTemplatesButton)
        viewAllStrategies = root.findViewById(R.id.viewAllStrategiesButton)

        topSignalFirstItem = root.findViewById(R.id.topSignalFirstItem)
        topSignalSecondItem = root.findViewById(R.id.topSignalSecondItem)

        topTemplateFirstItem = root.findViewById(R.id.topTemplateFirstItem)
        topTemplateSecondItem = root.findViewById(R.id.topTemplateSecondItem)
    }

    /**
     * Fills the two template cards from the first two sorted templates. The cards are wired to
     * TemplateDetailActivity with the item id, and the "view all" button opens
     * MarketplaceAllItemsActivity for templates.
     */
    fun bindTopTemplates(){
        if (!isAdded || bestRatedTemplates.size < 2) return
        // Same selection as the signal cards: the first two entries of the sorted list, with a size
        // of at least two required.
        val firstTemplate = bestRatedTemplates[0]
        val secondTemplate = bestRatedTemplates[1]
        val rootView = root
        rootView.findViewById<TextView>(R.id.topTemplateFirstItemTitleText)?.text = firstTemplate.name
        rootView.findViewById<TextView>(R.id.topTemplateSecondItemTitleText)?.text = secondTemplate.name

        firstTemplate.logo?.let { logo ->
            rootView.findViewById<ImageView>(R.id.topTemplateFirstItemImage)?.let {
                Picasso.get().load(logo).into(it)
            }
        }

        secondTemplate.logo?.let { logo ->
            rootView.findViewById<ImageView>(R.id.topTemplateSecondItemImage)?.let {
                Picasso.get().load(logo).into(it)
            }
        }

        // Five stars with 0.1 steps. A null rating is shown as zero stars.
        templateRatingBar.numStars = 5
        templateRatingBar.stepSize = 0.1f
        templateRatingBar.rating = (firstTemplate.rating ?: "0").toFloat()

        secondTemplateRatingBar.numStars = 5
        secondTemplateRatingBar.stepSize = 0.1f
        secondTemplateRatingBar.rating = (secondTemplate.rating ?: "0").toFloat()

        templateVoteCount.text = "(${firstTemplate.totalVotes ?: "0"})"
        secondTemplateVoteCount.text = "(${secondTemplate.totalVotes ?: "0"})"

        // Only the exact string "0.00" counts as free and shows the uppercased free label. Any
        // other value gets " $" appended, so "4.99" becomes "4.99 $" and "0" becomes "0 $".
        templatePrice.text = if (firstTemplate.price == "0.00") {
            rootView.context?.getString(R.string.free)?.uppercase()
        } else {
            "${firstTemplate.price} $"
        }

        secondTemplatePrice.text = if (secondTemplate.price == "0.00") {
            rootView.context?.getString(R.string.free)?.uppercase()
        } else {
            "${secondTemplate.price} $"
        }

        rootView.findViewById<ConstraintLayout>(R.id.topTemplateFirstItem)?.setOnClickListener {
            val intent = Intent(activity, TemplateDetailActivity::class.java)
            intent.putExtra("templateID", firstTemplate.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }

        rootView.findViewById<ConstraintLayout>(R.id.topTemplateSecondItem)?.setOnClickListener {
            val intent = Intent(activity, TemplateDetailActivity::class.java)
            intent.putExtra("templateID", secondTemplate.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }

        // Logs an analytics event, then opens the full list with type "template" and a templateID
        // extra taken from the second card.
        viewAllTemplates.setOnClickListener {
            AnalyticsTracker.instance.logEvent("view_all_templates_selected",null)


            val intent = Intent(activity, MarketplaceAllItemsActivity::class.java)
            intent.putExtra("templateID", secondTemplate.id)
            intent.putExtra("marketplaceAllItemsType","template")
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }
    }


    /**
     * Fills the strategy cards the same way as the template cards, opening StrategyDetailActivity
     * with "strategyID". Its "view all" intent carries only the type "strategy" and no item id.
     */
    fun bindTopStrategies() {
        if (!isAdded || bestRatedStrategies.size < 2) return
        // Same selection as the signal cards: the first two entries of the sorted list, with a size
        // of at least two required.
        val firstStrategy = bestRatedStrategies[0]
        val secondStrategy = bestRatedStrategies[1]
        val rootView = root
        rootView.findViewById<TextView>(R.id.topStrategyFirstItemTitleText)?.text = firstStrategy.name
        rootView.findViewById<TextView>(R.id.topStrategySecondItemTitleText)?.text = secondStrategy.name

        firstStrategy.logo?.let { logo ->
            rootView.findViewById<ImageView>(R.id.topStrategyFirstItemImage)?.let {
                Picasso.get().load(logo).into(it)
            }
        }
        secondStrategy.logo?.let { logo ->
            rootView.findViewById<ImageView>(R.id.topStrategySecondItemImage)?.let {
                Picasso.get().load(logo).into(it)
            }
        }


        strategyRatingBar.numStars = 5
        strategyRatingBar.stepSize = 0.1f
        strategyRatingBar.rating = (firstStrategy.rating ?: "0").toFloat()

        secondStrategyRatingBar.numStars = 5
        secondStrategyRatingBar.stepSize = 0.1f
        secondStrategyRatingBar.rating = (secondStrategy.rating ?: "0").toFloat()

        strategyVoteCount.text = "(${firstStrategy.totalVotes ?: "0"})"
        secondStrategyVoteCount.text = "(${secondStrategy.totalVotes ?: "0"})"

        strategyPrice.text = if (firstStrategy.price == "0.00") {
            rootView.context?.getString(R.string.free)?.uppercase()
        } else {
            "${firstStrategy.price} $"
        }

        secondStrategyPrice.text = if (secondStrategy.price == "0.00") {
            rootView.context?.getString(R.string.free)?.uppercase()
        } else {
            "${secondStrategy.price} $"
        }

        rootView.findViewById<ConstraintLayout>(R.id.topStrategyFirstItem)?.setOnClickListener {
            val intent = Intent(activity, StrategyDetailActivity::class.java)
            intent.putExtra("strategyID", firstStrategy.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }

        rootView.findViewById<ConstraintLayout>(R.id.topStrategySecondItem)?.setOnClickListener {
            val intent = Intent(activity, StrategyDetailActivity::class.java)
            intent.putExtra("strategyID", secondStrategy.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }

        viewAllStrategies.setOnClickListener {
            AnalyticsTracker.instance.logEvent("view_all_strategy_selected",null)


            val intent = Intent(activity, MarketplaceAllItemsActivity::class.java)
            intent.putExtra("marketplaceAllItemsType","strategy")
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }
    }

    /**
     * Fills the signal cards. Each card opens SignalDetailActivity with "signalID", and "view all"
     * sends type "signal" plus the second signal's id.
     */
    fun bindTopSignals() {
        if (!isAdded || bestRatedSignals.size < 2) return
        // The two cards show the first two entries of the sorted list; the first card gets the
        // first entry. With fewer than two entries nothing here runs, and the cards keep
        // whatever they showed before.
        val firstSignal = bestRatedSignals[0]
        val secondSignal = bestRatedSignals[1]
        val rootView = root
        rootView.findViewById<TextView>(R.id.topSignalFirstItemTitleText)?.text = firstSignal.name
        rootView.findViewById<TextView>(R.id.topSignalSecondItemTitleText)?.text = secondSignal.name

        firstSignal.logo?.let { logo ->
            rootView.findViewById<ImageView>(R.id.topSignalFirstItemImage)?.let {
                Picasso.get().load(logo).into(it)
            }
        }
        secondSignal.logo?.let { logo ->
            rootView.findViewById<ImageView>(R.id.topSignalSecondItemImage)?.let {
                Picasso.get().load(logo).into(it)
            }
        }


        signalRatingBar.numStars = 5
        signalRatingBar.stepSize = 0.1f
        signalRatingBar.rating = (firstSignal.rating ?: "0").toFloat()

        secondSignalRatingBar.numStars = 5
        secondSignalRatingBar.stepSize = 0.1f
        secondSignalRatingBar.rating = (secondSignal.rating ?: "0").toFloat()

        // Vote counts are wrapped in parentheses. For example, 12 shows as "(12)" and a null count
        // shows as "(0)".
        signalVoteCount.text = "(${firstSignal.totalVotes ?: "0"})"
        secondSignalVoteCount.text = "(${secondSignal.totalVotes ?: "0"})"

        signalPrice.text = if (firstSignal.price == "0.00") {
            rootView.context?.getString(R.string.free)?.uppercase()
        } else {
            "${firstSignal.price} $"
        }

        secondSignalPrice.text = if (secondSignal.price == "0.00") {
            rootView.context?.getString(R.string.free)?.uppercase()
        } else {
            "${secondSignal.price} $"
        }

        rootView.findViewById<ConstraintLayout>(R.id.topSignalFirstItem)?.setOnClickListener {
            val intent = Intent(activity, SignalDetailActivity::class.java)
            intent.putExtra("signalID", firstSignal.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }

        rootView.findViewById<ConstraintLayout>(R.id.topSignalSecondItem)?.setOnClickListener {
            val intent = Intent(activity, SignalDetailActivity::class.java)
            intent.putExtra("signalID", secondSignal.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }

        // REORDER_TO_FRONT brings an existing MarketplaceAllItemsActivity to the front instead of
        // stacking a new one, so the extras arrive through that activity's onNewIntent when one
        // already exists.
        viewAllSignals.setOnClickListener {
            AnalyticsTracker.instance.logEvent("view_all_signals_selected",null)


            val intent = Intent(activity, MarketplaceAllItemsActivity::class.java)
            intent.putExtra("signalID", secondSignal.id)
            intent.putExtra("marketplaceAllItemsType","signal")
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent)
        }
    }

    /**
     * Runs fetchHopperDetails at once and then again every 2000 ms until onDestroy clears the
     * handler. The runnable re-posts itself on every run.
     */
    fun startAutoScroll() {
        if (!autoRefreshing) {
            autoRefreshing = true

            // Re-posts itself every 2 seconds
            val autoScroll: Runnable = object : Runnable {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).launch {
                        fetchHopperDetails()
                    }
                    // The re-post is scheduled right after the refresh is launched, not after it
                    // finishes, so the refreshes start 2000 ms apart regardless of how long each
                    // one takes.
                    handler.postDelayed(this, 2000)
                }
            }

            handler.post(autoScroll)
        }
    }

    /**
     * Offers are hidden only when the hopper has a subscription id, its status is exactly
     * "Active", and its plan, lowercased, is not "pioneer". For example, an active "Hero" plan
     * hides them, while an active "Pioneer", an inactive plan or no subscription shows them.
     */
    fun updateSubscriptionVisibility() {

        if (HopperSession.instance.hopper?.subscriptionId != null) {
            if (HopperSession.instance.hopper?.subscriptionStatus == "Active") {
                Log.d("userSubType", HopperSession.instance.hopper?.subscription.toString())
                HopperSession.instance.hopper?.toString()?.let { Log.d("userSubType", it) }
                // Lowercasing makes the "pioneer" test case-insensitive. A null plan does not
                // equal "pioneer", so it hides the offers.
                val subscriptionValue = HopperSession.instance.hopper?.subscription?.lowercase()

                if (subscriptionValue == "pioneer") {
                    root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).visibility = View.VISIBLE
                    root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).isEnabled = true
                    root.findViewById<RecyclerView>(R.id.main_recycler).visibility = View.VISIBLE
                    root.findViewById<RecyclerView>(R.id.main_recycler).isEnabled = true
                } else {
                    root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).visibility = View.GONE
                    root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).isEnabled = false
                    root.findViewById<RecyclerView>(R.id.main_recycler).visibility = View.GONE
                    root.findViewById<RecyclerView>(R.id.main_recycler).isEnabled = false
                }
            } else {
                root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).isEnabled = true
                root.findViewById<RecyclerView>(R.id.main_recycler).visibility = View.VISIBLE
                root.findViewById<RecyclerView>(R.id.main_recycler).isEnabled = true
            }
        } else {
            root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.marketplaceSubscriptionTitleText).isEnabled = true
            root.findViewById<RecyclerView>(R.id.main_recycler).visibility = View.VISIBLE
            root.findViewById<RecyclerView>(R.id.main_recycler).isEnabled = true
        }
    }

    /**
     * Redraws the header from HopperSession on the main thread. This covers the bot label, round
     * image, truncated name, and the percentage badge with its color and background. Nothing
     * happens when the session has no hopper.
     */
    fun fetchHopperDetails() {
        CoroutineScope(Dispatchers.Main).launch {
            if (root != null) {
                if (HopperSession.instance.hopper != null) {
                    // Missing balances are treated as 0.0, which sends a hopper with no start
                    // balance down the zero branch below.
                    val totalCurrency2: Double = HopperSession.instance.hopper?.totalCurrency?.toDouble() ?: 0.0
                    val startBalance2: Double = HopperSession.instance.hopper?.startBalance?.toDouble() ?: 0.0

                    var hopperName = HopperSession.instance.hopper?.name ?: ""

                    // Order matters: the broad "amp;" pattern runs last, because running it first
                    // would turn "&amp;" into "&&". In this order, "Bot &amp; Co" becomes "Bot &
                    // Co".
                    hopperName = hopperName.replace("&;amp", "&")
                    hopperName = hopperName.replace("&amp;", "&")
                    hopperName = hopperName.replace("amp;", "&")

                    // The label is set only while attached, because the context or requireActivity
                    // fallback would throw once detached.
                    if (isAdded) {
                        val hopperTypeText = root.findViewById<TextView>(R.id.positionCountTextMarketplace)
                        hopperTypeText.text = (context ?: requireActivity()).getString(R.string.trading_bot)
                    }

                    // An empty URL uses the bundled placeholder drawable directly. Otherwise
                    // Picasso shows that drawable while the image loads and crops the result to a
                    // circle.
                    val imageUrl = HopperSession.instance.hopper?.image ?: ""
                    if (imageUrl != "") {
                        Picasso.get().load(imageUrl).placeholder(R.drawable.mock_hopper_image).transform(CircleTransformation())
                            .into(root.findViewById<ImageView>(R.id.marketplaceTopViewHopperImage))
                    } else root.findViewById<ImageView>(R.id.marketplaceTopViewHopperImage)
                        .setImageResource(R.drawable.mock_hopper_image)

                    // Names longer than 25 characters are cut to their first 25 plus "..". For
                    // example, a 30-character name shows as 27 characters.
                    if (hopperName.length > 25) {
                        val newHopperName = hopperName.substring(0, 25)
                        root.findViewById<TextView>(R.id.marketplaceHopperNameText).text =
                            newHopperName + ".."
                    } else {
                        root.findViewById<TextView>(R.id.marketplaceHopperNameText).text = hopperName
                    }

                    // A zero start balance skips percentChange and prints the value itself with a
                    // percent sign, "0.0%", in the positive color.
                    if (startBalance2 == 0.0) {
                        val newBalance = "$startBalance2%"
                        val percentageTextView =
                            root.findViewById<TextView>(R.id.hopperPercentageTextViewMarketplace)
                        percentageTextView.text = newBalance
                        percentageTextView.setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.instance,
                                R.color.positive_color
                            )
                        )
                        val percentageBackground = R.drawable.positive_background_shape
                        percentageTextView.setBackgroundResource(percentageBackground)
                    } else {
                        // For any nonzero start balance, the badge shows MarketUtils.percentChange
                        // of the start balance against the current total.
                        val percentChange = MarketUtils.percentChange(
                            startBalance2,
                            totalCurrency2
                        )

                        // Zero and positive changes get a "+" prefix and green styling. For
                        // example, 3.456 becomes "+3.46%". Negative values already carry their
                        // minus sign from the format, so -1.2 becomes "-1.20%" in red.
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        if (percentChange >= 0.0) {
                            val formattedChange = String.format(
                                "%.2f",
                                percentChange
                            )
                            val newBalance =
                                "+${formattedChange}%"
                            val percentageTextView =
                                root.findViewById<TextView>(R.id.hopperPercentageTextViewMarketplace)
                            percentageTextView.text = newBalance
                            percentageTextView.setTextColor(
                                ContextCompat.getColor(
                                    BaseApplication.instance,
                                    R.color.positive_color
                                )
                            )
                            val percentageBackground = R.drawable.positive_background_shape
                            percentageTextView.setBackgroundResource(percentageBackground)
                        } else {
                            val formattedChange = String.format(
                                "%.2f",
                                percentChange
                            )
                            val newBalance =
                                "${formattedChange}%"
                            val percentageTextView =
                                root.findViewById<TextView>(R.id.hopperPercentageTextViewMarketplace)
                            percentageTextView.text = newBalance
                            percentageTextView.setTextColor(
                                ContextCompat.getColor(
                                    BaseApplication.instance,
                                    R.color.negative_color
                                )
                            )
                            val percentageBackground = R.drawable.negative_background_shape
                            percentageTextView.setBackgroundResource(percentageBackground)
                        }
                    }
                }
            }
        }
    }

	/**
	 * Receives the home-page request's outcome as a two-argument function taking a result and an
	 * error. An error is logged, shown in a dialog and ends the loader. Otherwise the data is
	 * applied, and the three subscription products are then requested from RevenueCat on the main
	 * thread.
	 */
	class HomePageDataHandler(private val fragment: MarketplaceFragment): Function2<HopperAPIGetHomePageData?, HopperAPIError?, Unit>
	{
		override fun invoke(result: HopperAPIGetHomePageData?, error: HopperAPIError?)
		{
			handleResult(result, error)
		}
		private fun handleResult(mainContent: HopperAPIGetHomePageData?, e: HopperAPIError?)
		{
			if (!fragment.isAdded)
			{
				return
			}
			// Error handling returns before the data path, so the product request and the offer
			// rows are skipped after a failed home-page call.
			if (e != null)
			{
				FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
				CoroutineScope(Dispatchers.Main).launch{
					fragment.showErrorDialog(e.errMessage ?: "")
					fragment.disposeAds()
				}
				return
			}
			CoroutineScope(Dispatchers.Main).launch{
				if (!fragment.isAdded)
				{
					return@launch
				}
				fragment.applyHomePageData(mainContent)
				// Base product ids without the plan suffix. The store reports them back with
				// ":p1m", which is the form addPurchaseOptions matches.
				val subs = listOf(
					"com.pelmelix.mobile.adventure_hopper",
					"com.pelmelix.mobile.explorer_hopper",
					"com.pelmelix.mobile.hero_hopper"
				)
				Purchases.sharedInstance.getProducts(subs, StoreProductsCallback(fragment))
			}
		}
	}
	/**
	 * Turns RevenueCat's product response into offer rows. Both outcomes dismiss the loader, and a
	 * failure keeps the fixed rows from initRecyclers on screen.
	 */
	private class StoreProductsCallback(private val fragment: MarketplaceFragment): GetStoreProductsCallback
	{
		override fun onError(error: PurchasesError)
		{
			if (!fragment.isAdded)
			{
				return
			}
			FirebaseCrashlytics.getInstance().log(error.toString())
			CoroutineScope(Dispatchers.Main).launch{
				fragment.disposeAds()
			}
		}
		override fun onReceived(storeProducts: List<StoreProduct>)
		{
			if (!fragment.isAdded)
			{
				return
			}
			val subList = ArrayList<SubscriptionItem>()
			// Returns quietly when no context is attached, leaving the loader showing.
			val context = fragment.context ?: return
			for (storeProduct in storeProducts)
			{
				fragment.addPurchaseOptions(storeProduct, subList, context)
			}
			// Exchange the first two entries so the second product is listed first
			if (subList.size >= 2)
			{
				Collections.swap(subList, 0, 1)
			}
			CoroutineScope(Dispatchers.Main).launch{
				if (!fragment.isAdded)
				{
					return@launch
				}
				// swapAdapter with true removes the old adapter's recycled views, so rows from the
				// fixed list are not reused for the new ones.
				fragment.subsAdapter = SubscriptionAdapter(context, subList)
				fragment.view?.findViewById<RecyclerView>(R.id.main_recycler)?.swapAdapter(fragment.subsAdapter, true)
				fragment.disposeAds()
			}
		}
	}
	/**
	 * Sorts by total votes, highest first, with a null count treated as 0. For example, counts
	 * "12", null and "3" sort as 12, 3, 0. A count that is not an integer makes toInt throw
	 * NumberFormatException during the sort.
	 */
	private class TotalVotesComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			return (o2.getTotalVotes() ?: "0").toInt().compareTo((o1.getTotalVotes() ?: "0").toInt())
		}
	}
	/**
	 * Sorts by rating as a float, highest first, with a null rating counted as 0. For example,
	 * "4.5", "3" and null sort in that order.
	 */
	private class RatingDescComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			return (o2.getRating() ?: "0").toFloat().compareTo((o1.getRating() ?: "0").toFloat())
		}
	}
	/**
	 * Uses the same comparison as RatingDescComparator and is applied to the strategy list.
	 */
	private class RatingDescFallbackComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			return (o2.getRating() ?: "0").toFloat().compareTo((o1.getRating() ?: "0").toFloat())
		}
	}
	/**
	 * Uses the same comparison as RatingDescComparator and is applied to the template list.
	 */
	private class RatingDescSortComparator: Comparator<MarketItem>
	{
		override fun compare(o1: MarketItem, o2: MarketItem): Int
		{
			return (o2.getRating() ?: "0").toFloat().compareTo((o1.getRating() ?: "0").toFloat())
		}
	}
	/**
	 * Run when the hopper picker is destroyed. If HopperSession holds a current activity, it logs
	 * that activity's class name and re-enables the top button that bindSelectHopperClick
	 * disabled.
	 */
	private class ActivityCheckCoroutine(private val fragment: MarketplaceFragment)
	{
		fun run()
		{
			if (HopperSession.instance.activity != null)
			{
				val activity: Activity = HopperSession.instance.activity!!
				val activityClass: String = activity::class.qualifiedName ?: ""
				Log.i("currentActivityType", activityClass)
				fragment.root.findViewById<ConstraintLayout>(R.id.marketplaceTopButton).isEnabled = true
			}
		}
	}
	/**
	 * Shows the exception's message, or "An error occurred" when the message is null, and
	 * dismisses the loader. It does nothing once the fragment is detached.
	 */
	private class ShowExceptionCoroutine(private val fragment: MarketplaceFragment, private val exception: Exception)
	{
		fun run()
		{
			if (!fragment.isAdded)
			{
				return
			}
			fragment.showErrorDialog(exception.message ?: "An error occurred")
			fragment.disposeAds()
		}
	}
	/**
	 * Redraws the header by delegating to fetchHopperDetails.
	 */
	private class ReloadCoroutine(private val fragment: MarketplaceFragment)
	{
		fun run()
		{
			fragment.fetchHopperDetails()
		}
	}
	/**
	 * Calls fetchConfig on the session, then refreshes the header, ticker registration and offer
	 * visibility through teardownViews. The refresh starts right after fetchConfig returns.
	 */
	private class ResetMarketplaceAction(private val fragment: MarketplaceFragment): Function0<Unit>
	{
		override fun invoke()
		{
			HopperSession.instance.fetchConfig()
			fragment.teardownViews()
		}
	}
	// Ignores its argument
	private object NoOpActivityCallback: Function1<DialogResult, Unit>
	{
		/**
		 * Forwards to onCurrentActivity, whose body is empty.
		 */
		override fun invoke(dialogResult: DialogResult)
		{
			onCurrentActivity(dialogResult)
		}
		private fun onCurrentActivity(dialogResult: DialogResult)
		{
		}
	}
}
