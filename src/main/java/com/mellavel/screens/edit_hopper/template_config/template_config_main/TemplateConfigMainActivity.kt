/*
 * Shows two template lists, the market templates and the user's own, in one RecyclerView, with
 * tabs to switch between them, a search box to filter them and a picker dialog to sort by price or
 * reload. onCreate binds the views and starts loadTemplates, which runs two requests on the IO
 * dispatcher. Their callbacks store results on the main thread and release a shared CallbackGate,
 * whose scheduled block hides the loader and redraws the list. The tabMode field decides which
 * stored list refreshList, filterList and sortByPrice use, and each of them builds a fresh
 * adapter.
 */
package com.mellavel.screens.edit_hopper.template_config.template_config_main

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.marketplace.ui.MarketplaceAdapter
import app.marketplace.ui.TemplateAdapter
import app.auth.LoaderManager
import app.progress.CallbackGate

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.template_config.template_config_detail.TemplateConfigDetailActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixTemplate
import unnamed.MarketTemplate
import unnamed.Template

class TemplateConfigMainActivity : BaseActivity() {
    lateinit var allListButton: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var filterButton: ConstraintLayout
    lateinit var filterButtonText: TextView
    lateinit var allListLine: View
    lateinit var userListLine: View
    var marketplaceType: String = ""
    lateinit var recycler: RecyclerView
    lateinit var searchText: EditText
    lateinit var title: TextView
    lateinit var userListButton: TextView
    lateinit var templateAdapter: MarketplaceAdapter
    lateinit var usersTemplateAdapter: TemplateAdapter
    /**
     * The whole list is replaced after a successful load; after a failed load it keeps its
     * previous contents, which are empty on the first load.
     */
    var marketTemplates: MutableList<MarketTemplate> = mutableListOf()
    var userTemplates: MutableList<Template> = mutableListOf()
    /**
     * Takes "main" or "userItems"; with any other value refreshList, filterList and sortByPrice
     * change nothing.
     */
    var tabMode: String = "main"

    /**
     * The dialog width is four fifths of the screen width, with integer division done first: a
     * 1080 px wide display gives 1080 / 5 = 216, then 216 * 4 = 864 px.
     */
    fun showPickerDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.number_picker_dialog)
        val picker: NumberPicker = dialog.findViewById(R.id.alertNumberPicker)
        picker.minValue = 0
        picker.maxValue = 1
        picker.displayedValues = arrayOf(getString(R.string.price), getString(R.string.date))
        // This stops the picker's inner text field from taking focus, so values can only be
        // scrolled and the soft keyboard does not open.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val layoutParams = WindowManager.LayoutParams()
        // The window's current attributes are copied so that only the width changes from the
        // dialog's defaults.
        layoutParams.copyFrom(dialog.window?.attributes)
        val outSize = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outSize)
        val width: Int = (outSize.widthPixels / 5) * 4
        layoutParams.width = width
        dialog.window?.attributes = layoutParams
        dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            when (picker.value) {
                0 -> {
                    filterButtonText.text = getString(R.string.price)
                    sortByPrice()
                    dialog.dismiss()
                }
                1 -> {
                    filterButtonText.text = getString(R.string.date)
                    // The second option does no sorting here: it fetches both lists again and
                    // redraws them in the order the requests return.
                    loadTemplates()
                    dialog.dismiss()
                }
            }
        }
        dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Shows the loader, then fires both requests at the same time; the gate makes sure the list is
     * redrawn only after both callbacks have run, whatever order they finish in.
     */
    fun loadTemplates() {
        unregisterLoadListener()
        val callbackGate = CallbackGate()

        // On error, only the message goes to Crashlytics (an empty string if it has none) and the
        // stored list is left as it was; on success a null list would throw at the !! check.
        fun callBackMarketTemplates(templates: List<MarketTemplate>?, errorFirst: HopperAPIError?){
            CoroutineScope(Dispatchers.Main).launch{
                if (errorFirst != null) {
                    val err = errorFirst
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                } else {
                    this@TemplateConfigMainActivity.marketTemplates = templates!!.toMutableList()
                }
                // The gate is released on both paths, so a failed request still lets the scheduled
                // refresh run and hide the loader.
                callbackGate.release()
            }
        }
        fun callBackUserTemplates(templates: List<Template>?, errorSecond: HopperAPIError?){
            CoroutineScope(Dispatchers.Main).launch{
                if (errorSecond != null) {
                    val err = errorSecond
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                } else {
                    this@TemplateConfigMainActivity.userTemplates = templates!!.toMutableList()
                }
                callbackGate.release()
            }
        }

        // Each acquire comes before its request is launched, so the gate already counts that
        // request before its callback can release it.
        callbackGate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixTemplate.getMarketTemplates(:: callBackMarketTemplates)
        }
        callbackGate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixTemplate.getTemplates(:: callBackUserTemplates)
        }
        // runs once both template requests have reported back
        callbackGate.schedule {
            // The scheduled block switches to the main thread because it touches the loader and
            // the RecyclerView.
            CoroutineScope(Dispatchers.Main).launch {
                refreshUserTemplates()
                refreshList()
            }
        }
    }

    /**
     * Despite its name, this shows the loading overlay; refreshUserTemplates is the call that
     * hides it again.
     */
    fun unregisterLoadListener() {
        LoaderManager.getInstance().showLoader(this)
    }

    fun refreshUserTemplates() {
        LoaderManager.getInstance().dismissLoader()
    }

    /**
     * The type string picks the cast, and an object of the other class would throw
     * ClassCastException; an unknown type does nothing. A user template passes its templateId as
     * itemID with an empty templateID, while a market template passes both of its IDs.
     * REORDER_TO_FRONT brings an existing detail screen forward instead of stacking a new one.
     */
    fun openTemplateDetail(type: String, obj: Any) {
        if (type == "mainTemplate") {
            val template = obj as MarketTemplate
            val intent = Intent(this, TemplateConfigDetailActivity::class.java)
            intent.putExtra("itemID", template.itemId)
            intent.putExtra("templateID", template.templateId)
            intent.putExtra("isUserTemplate", false)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        } else if (type == "userTemplate") {
            val template = obj as Template
            val intent = Intent(this, TemplateConfigDetailActivity::class.java)
            intent.putExtra("itemID", template.templateId)
            intent.putExtra("templateID", "")
            intent.putExtra("isUserTemplate", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    // on click function
    fun setupTabListeners() {
        // load fonts
        val regularFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val semiboldFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)

        // Each tab highlights itself, resets the other tab, sets tabMode and shows that tab's full
        // list; any search text or price order shown before is not reapplied.
        allListButton.setOnClickListener {
            allListButton.setTextColor(Color.parseColor("#00B2C8"))
            allListButton.typeface = semiboldFont
            allListLine.setBackgroundColor(Color.parseColor("#00B2C8"))

            userListButton.setTextColor(Color.parseColor("#FFFFFF"))
            userListButton.typeface = regularFont
            userListLine.setBackgroundColor(Color.parseColor("#FFFFFF"))

            tabMode = "main"
            refreshList()
        }

        userListButton.setOnClickListener {
            userListButton.setTextColor(Color.parseColor("#00B2C8"))
            userListButton.typeface = semiboldFont
            userListLine.setBackgroundColor(Color.parseColor("#00B2C8"))

            allListButton.setTextColor(Color.parseColor("#FFFFFF"))
            allListButton.typeface = regularFont
            allListLine.setBackgroundColor(Color.parseColor("#FFFFFF"))

            tabMode = "userItems"
            refreshList()
        }
    }

    fun setTextLabels() {
        title.text = getString(R.string.downloaded_templates)
        allListButton.text = getString(R.string.market_templates)
        userListButton.text = getString(R.string.my_templates)
    }

    /**
     * Must run after setContentView and before the other setup calls, since they all use the
     * lateinit views assigned here.
     */
    fun bindViews() {
        backButton = findViewById(R.id.marketplaceAllItemsTopViewBackButton)
        searchText = findViewById(R.id.marketplaceAllItemsSearchBarTextEdit)
        title = findViewById(R.id.marketplaceAllItemsTopViewTitleText)
        allListButton = findViewById(R.id.marketplaceAllItemsAllListButton)
        userListButton = findViewById(R.id.marketplaceAllItemsUserListButton)
        allListLine = findViewById(R.id.marketplaceAllItemsLine)
        userListLine = findViewById(R.id.marketplaceUserItemsLine)

        filterButton = findViewById(R.id.marketplaceAllItemsFilterButton)
        filterButtonText = findViewById(R.id.marketplaceAllItemsFilterText)
        // The filter button is hidden and disabled, so the picker dialog cannot be opened from it.
        filterButton.visibility = View.GONE
        filterButton.isEnabled = false

        // A missing extra becomes the string "null", because toString on a null String? returns
        // "null".
        marketplaceType = intent.getStringExtra("marketplaceAllItemsType").toString()

        backButton.setOnClickListener {
            super.onBackPressed()
        }

        filterButton.setOnClickListener {
        }

        recycler = findViewById(R.id.marketplaceAllItemsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_marketplace_all_items)

        // bindViews must come first, and loadTemplates must follow it, because its refresh uses
        // recycler.
        bindViews()
        setTextLabels()
        loadTemplates()
        setupSearch()
        setupTabListeners()
    }

    /**
     * Builds a new adapter from the full stored list each time instead of updating the existing
     * one.
     */
    fun refreshList() {
        if (tabMode == "main") {
            templateAdapter = MarketplaceAdapter(this, marketTemplates)
            recycler.adapter = templateAdapter
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        } else if (tabMode == "userItems") {
            usersTemplateAdapter = TemplateAdapter(this, userTemplates)
            recycler.adapter = usersTemplateAdapter
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
    }

    fun setupSearch() {
        searchText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString()
                filterList(query)
            }
        })
    }

    fun filterList(query: String?) {
        if (tabMode == "main") {
            // Matching ignores case and looks for the query anywhere in the name, so "bas" matches
            // "Basic Plan". A null query becomes "" and matches every named item, while items with
            // a null name are never shown.
            val filteredList = marketTemplates.filter { x -> x.name?.lowercase()?.contains((query ?: "").lowercase()) == true }.toMutableList()
            templateAdapter = MarketplaceAdapter(this, filteredList)
            recycler.adapter = templateAdapter
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else if (tabMode == "userItems") {
            val filteredList = userTemplates.filter { x -> x.name?.lowercase()?.contains((query ?: "").lowercase()) == true}.toMutableList()
            usersTemplateAdapter = TemplateAdapter(this, filteredList)
            recycler.adapter = usersTemplateAdapter
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
    }

    // highest price first; the stored lists stay unsorted
    fun sortByPrice() {
        if (tabMode == "main") {
            // Descending order puts null prices last, because Kotlin's compareValues treats null
            // as the smallest value: prices 5, null and 12 come out as 12, 5, null.
            val sortedList = marketTemplates.sortedWith(compareByDescending<MarketTemplate> { it.price?.toFloat() }).toMutableList()
            templateAdapter = MarketplaceAdapter(this, sortedList)
            recycler.adapter = templateAdapter
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else if (tabMode == "userItems") {
            val sortedList = userTemplates.sortedWith(compareByDescending<Template> { it.price?.toFloat() }).toMutableList()
            usersTemplateAdapter = TemplateAdapter(this, sortedList)
            recycler.adapter = usersTemplateAdapter
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
    }
}
