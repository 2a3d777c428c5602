/*
 * Shows the details of one marketplace seller. onCreate sets the layout, binds the views, then
 * calls loadSeller, which fetches the seller named by the "sellerId" intent extra inside an IO
 * coroutine. The fetch callback either logs the error and shows an error dialog, or stores the
 * seller in the lateinit field. It then moves to the main dispatcher to fill the text views, load
 * the round logo and set the items list. attachListener shows a loader before the request, and
 * refreshAdConsent dismisses it in the callback.
 */
package com.mellavel.screens.main_tab.marketplace.seller_detail

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.BaseActivity
import com.mellavel.R
import marketplace2.SellerListAdapter as SellerDetailMarketplaceAdapter

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.squareup.picasso.Picasso

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketplaceSeller
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketplaceSellerItem

import alert.AlertDialogManager
import dialog.DialogType

import app.auth.LoaderManager

import app.image2.CircleTransformation

import unnamed.PelmelixMarketplace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SellerDetailActivity : BaseActivity(){

    lateinit var sellerDetailMainRecyclerView2: RecyclerView
    lateinit var marketplaceItemsRecyclerView: RecyclerView
    /**
     * Stays uninitialized when the request fails, so the callback checks isInitialized before
     * reading it.
     */
    lateinit var seller : MarketplaceSeller
    lateinit var title : TextView
    lateinit var description : TextView
    lateinit var downloadCount : TextView
    lateinit var itemCount : TextView
    lateinit var subscriptionCount : TextView
    lateinit var sellerLogo : ImageView
    lateinit var selectedMarketplaceItem : MarketplaceSellerItem
    lateinit var backButton: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before bindViews, because findViewById looks up the ids in this layout.
        setContentView(R.layout.marketplace_seller_detail_layout)
        bindViews()
        loadSeller()
    }

    fun bindViews(){
        title = findViewById<TextView>(R.id.marketplaceSellerDetaailTitleText)
        description = findViewById<TextView>(R.id.marketplaceSellerDetaailDescritptionText)
        downloadCount = findViewById<TextView>(R.id.marketplaceSellerDetaailTotalDownloads)
        itemCount = findViewById<TextView>(R.id.marketplaceSellerDetaailTotalItems)
        subscriptionCount = findViewById<TextView>(R.id.marketplaceSellerDetaailTotalSubscribers)
        sellerLogo = findViewById<ImageView>(R.id.marketplaceSellerDetailLogo)
        marketplaceItemsRecyclerView = findViewById<RecyclerView>(R.id.marketplaceItemsRecyclerView)
        backButton = findViewById<ConstraintLayout>(R.id.sellerDetailBackButton)
    }

    fun attachListener() {
        LoaderManager.getInstance().showLoader(this)
    }

    fun refreshAdConsent() {
        LoaderManager.getInstance().dismissLoader()
    }

    fun loadSeller(){
        attachListener()
        // The caller must pass "sellerId"; if it is absent, the value is null and the !! inside
        // the coroutine throws a NullPointerException.
        val sellerId = intent?.getStringExtra("sellerId");
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixMarketplace.getMarketplaceSeller(sellerId!!) { seller: MarketplaceSeller?, error: HopperAPIError? ->
                if (error != null){
                    System.out.print(error);
                    // A null errMessage is replaced by an empty string for both the log and the
                    // dialog text.
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@SellerDetailActivity,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close),
                        { _ -> })
                }
                else{
                    // Assumes the service returns a non-null seller whenever error is null.
                    this@SellerDetailActivity.seller = seller!!
                }
                // View updates run on the main dispatcher because Android views may only be
                // changed on the main thread. They read the callback's seller, so after an error
                // each text is set from null, and itemCount shows "null", since a null Int? turns
                // into that string.
                CoroutineScope(Dispatchers.Main).launch {
                    title.text = seller?.name
                    description.text = seller?.description
                    downloadCount.text = seller?.totalDownloads
                    itemCount.text = seller?.marketplaceItems?.size.toString()
                    subscriptionCount.text = seller?.totalSubscribers

                    Picasso.get().load(seller?.logo)
                        .transform(CircleTransformation()).into(sellerLogo)

                    // The stored seller is only set when the request succeeded
                    if (this@SellerDetailActivity::seller.isInitialized && this@SellerDetailActivity.seller.marketplaceItems != null){
                        // Uses a vertical, non-reversed layout; it is set here only when there are
                        // items to show.
                        marketplaceItemsRecyclerView.layoutManager = LinearLayoutManager(this@SellerDetailActivity, RecyclerView.VERTICAL, false)
                        // The adapter gets its own mutable copy of the seller's items, made by
                        // toMutableList.
                        marketplaceItemsRecyclerView.adapter = SellerDetailMarketplaceAdapter(
                            this@SellerDetailActivity, this@SellerDetailActivity.seller.marketplaceItems!!.toMutableList())
                        (marketplaceItemsRecyclerView.adapter as SellerDetailMarketplaceAdapter).notifyDataSetChanged()
                    }

                    // The back handler is attached only after a response arrives, so the button
                    // does nothing while the request is pending.
                    this@SellerDetailActivity.backButton.setOnClickListener {
                        super@SellerDetailActivity.onBackPressed()
                    }
                }

                // Runs right after the main-thread block is queued, so the loader is dismissed
                // without waiting for the views to be filled.
                this@SellerDetailActivity.refreshAdConsent()
            }
        }

    }
}
