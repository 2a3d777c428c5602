package com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.select_package

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.listing.ProductListing
import app.subscription.choosepackage.ChoosePackageAdapter
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.subscription_summary.SubscriptionSummaryActivity

/**
 * Lets the user pick a subscription package and forwards the chosen key to the subscription
 * summary screen.
 */
class EditHopperChoosePackageScreen : BaseActivity() {

    lateinit var titleText: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    lateinit var nextButton: Button
    private lateinit var recAdapter: ChoosePackageAdapter

    /**
     * Default when no package is picked before Next; this key, not the displayed name, is what
     * gets logged and sent as "subModel".
     */
    var selectedPackage = "explorer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_hopper_choose_package_screen)

        // bindViews must run first: the later steps read the lateinit views and would throw before
        // they are assigned.
        bindViews()
        applyTexts()
        bindListeners()
        setupRecycler()
    }

    override fun onStart() {
        super.onStart()
        AnalyticsTracker.getInstance().trackScreen("SubscriptionPackagesScreen")
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recAdapter = ChoosePackageAdapter(this, getPackageItems())
        recAdapter.listener = { updateSelectedPackage(it) }
        recycler.adapter = recAdapter
    }

    fun bindViews() {
        titleText = findViewById(R.id.prideNexChoosePackageTitleText)
        backButton = findViewById(R.id.prideNexChoosePackageBackButton)
        recycler = findViewById(R.id.prideNexChoosePackageRecycler)
        nextButton = findViewById(R.id.prideNexChoosePackageNextButton)
    }

    fun applyTexts() {
        titleText.text = getString(R.string.packages)
        nextButton.text = getString(R.string.next)
    }

    fun bindListeners() {
        nextButton.setOnClickListener { onNextClick(it) }
        backButton.setOnClickListener { onBackClick(it) }
    }

    private fun onBackClick(v: View) {
        super.onBackPressed()
    }

    /** Logs the selected package and opens the subscription summary. */
    private fun onNextClick(v: View) {
        AnalyticsTracker.getInstance()
            .logEvent("package_selected_packages", mapOf("SubscriptionName" to selectedPackage))
        val intent = Intent(this, SubscriptionSummaryActivity::class.java)
        intent.putExtra("subModel", selectedPackage)
        // If a summary screen is already in the task it is brought forward rather than recreated,
        // so the new extra reaches it through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun getPackageItems(): ArrayList<ProductListing> {
        val items: ArrayList<ProductListing> = ArrayList()
        // Kotlin only treats $ followed by a name or brace as a template, so "$24.99" stays
        // literal, e.g. "$24.99 / month".
        val slashPerMonth = " / ${getString(R.string.month)}"
        items.add(
            ProductListing(
                getString(R.string.explorer),
                getString(R.string.starter_pack),
                "$24.99$slashPerMonth"
            )
        )
        items.add(
            ProductListing(
                getString(R.string.adventure),
                getString(R.string.med_pack),
                "$63.99$slashPerMonth"
            )
        )
        items.add(
            ProductListing(
                getString(R.string.hero),
                getString(R.string.pro_pack),
                "$129.99$slashPerMonth"
            )
        )
        return items
    }

    /**
     * Changes only the key sent on Next; the listed items are not touched.
     */
    fun updateSelectedPackage(packageName: String) {
        selectedPackage = packageName
    }
}
