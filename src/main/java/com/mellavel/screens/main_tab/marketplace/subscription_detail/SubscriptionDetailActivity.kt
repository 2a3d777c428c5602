/*
 * Shows the detail page for one of three subscription tiers chosen by the "selectedSubscription"
 * intent extra. It fills in the title, description, image and a list of feature lines, then asks
 * the RevenueCat Purchases SDK for that tier's store product so it can show the price. onCreate
 * runs bindViews, which finds the views and starts the price fetch, then populateList, which fills
 * the RecyclerView and sets subModel, then bindClickListeners. A loader shown before the fetch is
 * dismissed on each of its outcomes. Any extra other than "explorer" or "adventure", including a
 * missing one, is treated as the hero tier.
 */
package com.mellavel.screens.main_tab.marketplace.subscription_detail

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import app.subscriptiondata.DetailItem
import app.subscription.SubscriptionDetailAdapter
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.subscription_summary.SubscriptionSummaryActivity
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.models.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionDetailActivity : BaseActivity() {
	
	lateinit var subscriptionTitle : TextView
	lateinit var subscriptionDescription : TextView
	lateinit var subscriptionCurrency : TextView
	lateinit var subscriptionPrice : TextView
	lateinit var subscriptionDuration : TextView
	lateinit var buyButton : Button
	lateinit var backButton : ConstraintLayout
	lateinit var detailImage : ImageView
	lateinit var subscriptionDetailRecyclerView : RecyclerView
	/**
	 * Starts empty and is overwritten in bindViews, where a missing extra also becomes "", which
	 * then selects the hero tier.
	 */
	var subscriptionType : String = ""
	/**
	 * Assigned only in populateList and read by the buy click handler, so populateList must run
	 * before any tap; onCreate's call order ensures this.
	 */
	lateinit var subModel: String
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.tab_bar_marketplace_subscription_detail_layout)
		// Must run before populateList, because populateList uses subscriptionDetailRecyclerView,
		// which is looked up here; reversing the order would throw
		// UninitializedPropertyAccessException.
		bindViews()
		populateList()
		bindClickListeners()
		
		AnalyticsTracker.getInstance().trackScreen("SubscriptionDetailsScreen")
	}
	
	fun bindViews() {
		val selectedSubscription = intent.getStringExtra("selectedSubscription")
		subscriptionType = selectedSubscription ?: ""
		subscriptionTitle = findViewById(R.id.subscriptionTypeTitleText)
		subscriptionDescription = findViewById(R.id.subscriptionDescriptionText)
		subscriptionCurrency = findViewById(R.id.subscriptionCurrencyText)
		subscriptionPrice = findViewById(R.id.subscriptionPriceText)
		subscriptionDuration = findViewById(R.id.subscriptionDurationText)
		buyButton = findViewById(R.id.subscriptionDetailBuyButton)
		backButton = findViewById(R.id.subscriptionDetailBackButton)
		detailImage = findViewById(R.id.subscriptionDetailImage)
		subscriptionDetailRecyclerView = findViewById(R.id.subscriptionDetailRecyclerView)
		
		if(subscriptionType == "explorer") {
			subscriptionTitle.text = getString(R.string.explorer)
			subscriptionDescription.text = getString(R.string.starter_pack)
			subscriptionCurrency.text = ""
			// The price shows the loading text until onReceived in fetchProduct replaces it; on
			// error or an empty product list it stays this way.
			subscriptionPrice.text = getString(R.string.loading)
			subscriptionDuration.text = getString(R.string.month)
			detailImage.setImageResource(R.drawable.app_explorer) 
		} else if(subscriptionType == "adventure") {
			subscriptionTitle.text = getString(R.string.adventure)
			subscriptionDescription.text = getString(R.string.med_pack)
			subscriptionCurrency.text = ""
			subscriptionPrice.text = getString(R.string.loading)
			subscriptionDuration.text = getString(R.string.month)
			detailImage.setImageResource(R.drawable.app_adventurer)
		} else {
			subscriptionTitle.text = getString(R.string.hero)
			subscriptionDescription.text = getString(R.string.pro_pack)
			subscriptionCurrency.text = ""
			subscriptionPrice.text = getString(R.string.loading)
			subscriptionDuration.text = getString(R.string.month)
			detailImage.setImageResource(R.drawable.app_hero)
		}

		// Called last so that subscriptionType is already set, since initBilling picks the product
		// id from it.
		initBilling()
	}
	
	fun bindClickListeners() {
		buyButton.setOnClickListener {
			// Uses the same three-way rule as bindViews, so an unknown type is logged as "Hero".
			val subscriptionName = if(subscriptionType == "explorer") "Explorer" else if(subscriptionType == "adventure") "Adventure" else "Hero"
			AnalyticsTracker.getInstance().logEvent("buy_tapped_subcription_detail",
				mapOf("Subscription" to subscriptionName))
			
			val intent = Intent(this, SubscriptionSummaryActivity::class.java).apply {
				putExtra("subModel", subModel)
				// If a SubscriptionSummaryActivity is already in the task, it is brought to the
				// front instead of being created again, and the new extras reach it through
				// onNewIntent rather than onCreate.
				addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			}
			startActivity(intent)
		}
		backButton.setOnClickListener {
			super.onBackPressed()
		}
	}
	
	fun populateList() {
		// Reads the extra again instead of using subscriptionType, but a null value also falls
		// through to the hero branch, so both methods pick the same tier.
		val selectedSubscription =intent.getStringExtra("selectedSubscription")
		// All three lists are built on every call even though only one is shown. Explorer and
		// adventure have six lines each, and hero has eight.
		val explorer_list: ArrayList<DetailItem> = ArrayList<DetailItem>().apply {
			add(DetailItem(getString(R.string.explorer_detail_1)))
			add(DetailItem(getString(R.string.explorer_detail_2)))
			add(DetailItem(getString(R.string.explorer_detail_3)))
			add(DetailItem(getString(R.string.explorer_detail_4)))
			add(DetailItem(getString(R.string.explorer_detail_5)))
			add(DetailItem(getString(R.string.explorer_detail_6)))
		}
		val adventurer_list: ArrayList<DetailItem> = ArrayList<DetailItem>().apply {
			add(DetailItem(getString(R.string.adventure_detail_1)))
			add(DetailItem(getString(R.string.adventure_detail_2)))
			add(DetailItem(getString(R.string.adventure_detail_3)))
			add(DetailItem(getString(R.string.adventure_detail_4)))
			add(DetailItem(getString(R.string.adventure_detail_5)))
			add(DetailItem(getString(R.string.adventure_detail_6)))
		}
		val hero_list: ArrayList<DetailItem> = ArrayList<DetailItem>().apply {
			add(DetailItem(getString(R.string.hero_detail_1)))
			add(DetailItem(getString(R.string.hero_detail_2)))
			add(DetailItem(getString(R.string.hero_detail_3)))
			add(DetailItem(getString(R.string.hero_detail_4)))
			add(DetailItem(getString(R.string.hero_detail_5)))
			add(DetailItem(getString(R.string.hero_detail_6)))
			add(DetailItem(getString(R.string.hero_detail_7)))
			add(DetailItem(getString(R.string.hero_detail_8)))
		}
		if (selectedSubscription == "explorer") {
			subscriptionDetailRecyclerView.apply {
				// Inside apply this resolves to the activity's subModel, since RecyclerView has no
				// such member. It is the value passed on to the summary screen.
				subModel = "explorer"
				layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
				adapter = SubscriptionDetailAdapter(explorer_list)
			}
		} else if (selectedSubscription == "adventure") {
			subscriptionDetailRecyclerView.apply {
				subModel = "adventure"
				layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
				adapter = SubscriptionDetailAdapter(adventurer_list)
			}
		} else {
			subscriptionDetailRecyclerView.apply {
				subModel = "hero"
				layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
				adapter = SubscriptionDetailAdapter(hero_list)
			}
		}
	}
	
	fun initBilling() {
		// Every path in fetchProduct (error, success and caught exception) dismisses this loader.
		LoaderManager.getInstance().showLoader(this)
		// Uses the same fallback as the rest of the class: any type other than explorer or
		// adventure requests the hero product.
		val productSku =
			if(subscriptionType == "explorer") "com.pelmelix.mobile.explorer_hopper"
			else if(subscriptionType == "adventure") "com.pelmelix.mobile.adventure_hopper"
			else "com.pelmelix.mobile.hero_hopper"
		fetchProduct(productSku)
	}
	
	// Loads the store product for the given id and shows its price
	fun fetchProduct(sku: String) {
		// This scope is not tied to the activity's lifecycle. getProducts reports through
		// callbacks, so the try/catch covers only exceptions thrown while starting the request,
		// not failures delivered later to onError.
		CoroutineScope(Dispatchers.IO).launch {
			try {
				Purchases.sharedInstance.getProducts(listOf(sku), object : GetStoreProductsCallback {
					override fun onError(error: PurchasesError) {
						// The callbacks switch to Main because the loader and the views may only
						// be touched on the UI thread.
						CoroutineScope(Dispatchers.Main).launch {
							LoaderManager.getInstance().dismissLoader()
							Log.e("IAP Error", "Error retrieving details: ${error.message}")
						}
					}
					
					override fun onReceived(storeProducts: List<StoreProduct>) {
						CoroutineScope(Dispatchers.Main).launch {
							// An empty product list leaves the price text unchanged, but the
							// loader is still dismissed below.
							storeProducts.firstOrNull()?.let { product ->
								subscriptionPrice.text = product.price.formatted
							}
							LoaderManager.getInstance().dismissLoader()
						}
					}
				})
			} catch (e: Exception) {
				// withContext is used here because this code already runs inside the coroutine.
				withContext(Dispatchers.Main) {
					LoaderManager.getInstance().dismissLoader()
					Log.e("IAP Error", "Exception occurred: ${e.message}")
				}
			}
		}
	}
	
}
