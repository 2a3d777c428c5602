/*
 * An activity that lets the user pick a template from one of two lists: marketplace templates
 * fetched as BasicTemplate for the current exchange label, or the user's own Template entries.
 * onCreate binds the views, shows or hides the tutorial overlay, wires the tab buttons and the
 * search box, then calls loadTemplates. loadTemplates shows the loader and runs both fetches on an
 * IO coroutine. Each fetch is bracketed by gate acquire and release, and the block passed to
 * gate.schedule hops to the main thread to rebuild the adapter through selectTab and dismiss the
 * loader. selectedTab decides which pair of lists (original plus working copy) selectTab and
 * filterItems use, and adapterx is replaced on every selectTab.
 */
package com.mellavel.screens.create_hopper.choose_template

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import dialog.DialogType
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import app.progress.CallbackGate
import app.session.ExchangeSession
import app.templates2.TemplateAdapter
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.BasicTemplate
import unnamed.PelmelixTemplate
import unnamed.Exchange
import unnamed.Template

class CreateHopperChooseTemplateActivity: BaseActivity() {

    lateinit var recycler : RecyclerView
    lateinit var marketplaceButton : TextView
    lateinit var myTemplatesButton : TextView
    lateinit var topTitleText : TextView
    lateinit var title : TextView
    lateinit var marketplaceLine : View
    lateinit var myTemplatesLine: View
    lateinit var backButton : ConstraintLayout
    lateinit var adapterx: TemplateAdapter
    lateinit var searchLayout: TextInputLayout
    lateinit var searchText : EditText


    /**
     * Both marketplace lists receive separate copies of the same fetch result: filterItems always
     * searches originalItems, while selectTab builds the adapter from items.
     */
    lateinit var originalItems : List<Any>
    lateinit var items: List<Any>
    /**
     * User template lists, filled the same way from PelmelixTemplate.getTemplates; filterItems
     * keeps only their Template entries.
     */
    lateinit var originalUserItems : MutableList<Any>
    lateinit var userItems: MutableList<Any>

    lateinit var selectedItem : Any

    // 0 = marketplace templates, 1 = user templates
    var selectedTab: Int = 0

    var templatesLoaded: Boolean = false

    lateinit var hopperExchange: Exchange
    lateinit var hopperName: String

    var options: Map<String, String> = LinkedHashMap()

    /**
     * bindViews has to run first because checkTutorialState and bindClickListeners read lateinit
     * views such as searchLayout, title and the tab buttons, and reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_choose_template_activity)
        bindViews()
        checkTutorialState()
        bindClickListeners()
        setupSearch()
        loadTemplates()


        AnalyticsTracker.getInstance().trackScreen("CreateHopperChooseTemplateScreen")

    }

    fun setupSearch(){
        searchText.addTextChangedListener(
            object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Runs after every edit and always filters the full original list rather than the
                // previous result, so deleting characters widens the match again.
                override fun afterTextChanged(s: Editable?) {
                    filterItems(s.toString())
                }
            }
        )
    }

    /**
     * Case-insensitive substring match on name, where a null name counts as empty; for example
     * "Gr" matches "Grid Bot" because "grid bot" contains "gr". An empty query matches every item,
     * and the method returns without change until the lists and adapter exist.
     */
    fun filterItems(query: String?) {
        val filteredList : List<BasicTemplate>
        val filteredList2 : List<Template>

        if(selectedTab ==0) {
            if (!this::originalItems.isInitialized || !this::adapterx.isInitialized) return
            // Entries are cast with as, which throws on any other type, whereas the user branch
            // below skips non-Template entries with filterIsInstance.
            filteredList = originalItems.map { item -> item as BasicTemplate }
                .filter { item ->
                    (item.name ?: "").lowercase().contains(query!!.lowercase())
                }
            // The adapter receives a new list from toMutableList, so originalItems stays whole for
            // the next query.
            adapterx.updateItems(filteredList.toMutableList())

        }else{
            if (!this::originalUserItems.isInitialized || !this::adapterx.isInitialized) return
            filteredList2 = originalUserItems.filterIsInstance<Template>()
                .filter { item ->
                    (item.name ?: "").lowercase().contains(query!!.lowercase())
                }
            adapterx.updateItems(filteredList2.toMutableList())

        }
    }

    /**
     * Runs from onCreate and from every tab tap, so each tap refetches both lists; a null exchange
     * label is sent as an empty string.
     */
    fun loadTemplates(){
        val gate = CallbackGate()
        var exchangeLable = ExchangeSession.getInstance().label

        registerTutorialCallback()

        CoroutineScope(Dispatchers.IO).launch {

            // BASIC TEMPLATES
            gate.acquire()
            PelmelixTemplate.getBasicTemplateForExchange(exchangeLable ?:""){ itemsLoaded, error->
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Get Basic Template For Exchange : " + error.errMessage)
                    Log.d("err hopper template : ", error.toString())
                    // On error the lists for this fetch are left as they were, so on a first load
                    // selectTab skips building an adapter for that tab.
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@CreateHopperChooseTemplateActivity, error.errMessage ?: "", "Close", "Close") {}
                } else if (itemsLoaded != null) {
                    originalItems = itemsLoaded.toMutableList()
                    items = itemsLoaded.toMutableList()
                }
                gate.release()
            }

            gate.acquire()
            PelmelixTemplate.getTemplates { loadedTemplates, error ->
                if (error != null) {
                    Log.d("err hopper template : ", error.toString())
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@CreateHopperChooseTemplateActivity, error.errMessage ?: "", "Close", "Close") {}
                } else if (loadedTemplates != null) {
                    userItems = loadedTemplates.toMutableList()
                    originalUserItems = loadedTemplates.toMutableList()
                }
                gate.release()
            }

            // The scheduled work moves to Dispatchers.Main because selectTab replaces the
            // RecyclerView adapter; it reapplies the current tab and then dismisses the loader
            // shown by registerTutorialCallback.
            gate.schedule {
                CoroutineScope(Dispatchers.Main).launch {
                    selectTab(selectedTab)
                    finishTutorialFlow()
                }
            }
        }
    }

    fun finishTutorialFlow() {
        LoaderManager.getInstance().dismissLoader()
    }

    /**
     * Re-anchors the search bar below the title (showTutorialOverlay had placed it below the
     * overlay), hides and disables the overlay, and stores isTemplateTutorialShown so
     * checkTutorialState hides it on later launches.
     */
    fun hideTutorial() {
        val tutorialOverlay = findViewById<ConstraintLayout>(R.id.chooseTemplateTutorialConstraintLayout)
        val tutorialButtonSkip = findViewById<TextView>(R.id.chooseTemplateTutorialSkipButton)


        val lp = searchLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.topToBottom = title.id

        searchLayout!!.requestLayout()

        tutorialOverlay.visibility = View.GONE
        tutorialOverlay.isEnabled = false
        appPreferences.edit().putBoolean("isTemplateTutorialShown", true).apply()
    }

    /**
     * Calling bindViews here also resets selectedTab to 0, and adapterx must already be set or
     * swapAdapter throws.
     */
    fun setupRecycler(){
        bindViews()
        recycler.layoutManager = LinearLayoutManager(this@CreateHopperChooseTemplateActivity)
        recycler.swapAdapter(adapterx,false)
    }

    fun bindViews(){
        recycler = findViewById(R.id.createHopperChooseTemplateMyTemplatesRecyclerView)
        marketplaceButton = findViewById(R.id.createHopperChooseTemplateMarketplaceButton)
        myTemplatesButton = findViewById(R.id.createHopperChooseTemplateMyTemplatesButton)
        topTitleText = findViewById(R.id.createHopperChooseTemplateTopViewTitleText)
        title = findViewById(R.id.createHopperChooseTemplateTitleText)
        marketplaceLine = findViewById(R.id.createHopperChooseTemplateMarketplaceLine)
        myTemplatesLine = findViewById(R.id.createHopperChooseTemplateMyTemplatesLine)
        backButton = findViewById(R.id.createHopperChooseTemplateBackButton)
        searchLayout = findViewById(R.id.createHopperChooseExchangeSearchBar)
        searchText = findViewById(R.id.createHopperChooseExchangeSearchTextEdit)

        // Every call to bindViews sets the tab back to marketplace.
        selectedTab = 0

    }

    /**
     * The tapped tab gets the accent text and underline colour with the semibold font, and the
     * other tab gets the neutral values with the regular font. selectTab then shows the cached
     * list at once, and loadTemplates refetches and applies the same tab again when it finishes.
     */
    fun bindClickListeners() {
        val marketPlaceFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val myTemplatesFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)
        marketplaceButton.setOnClickListener {
            marketplaceButton.setTextColor(Color.parseColor("#00B2C8"))
            marketplaceButton.typeface = myTemplatesFont
            marketplaceLine.setBackgroundColor(Color.parseColor("#00B2C8"))
            myTemplatesButton.setTextColor(Color.parseColor("#5A5B72"))
            myTemplatesButton.typeface = marketPlaceFont
            myTemplatesLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            selectTab(0)
            loadTemplates()
        }
        myTemplatesButton.setOnClickListener {
            myTemplatesButton.setTextColor(Color.parseColor("#00B2C8"))
            myTemplatesButton.typeface = myTemplatesFont
            myTemplatesLine.setBackgroundColor(Color.parseColor("#00B2C8"))
            marketplaceButton.setTextColor(Color.parseColor("#5A5B72"))
            marketplaceButton.typeface = marketPlaceFont
            marketplaceLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            selectTab(1)
            loadTemplates()

        }
        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Only shows the loader; finishTutorialFlow dismisses it once both fetches have reported back.
     */
    fun registerTutorialCallback() {
        LoaderManager.getInstance().showLoader(this)
    }

    /**
     * Places the search bar beneath the overlay. Skip logs an analytics event and stores
     * areAllCreateTutorialsShown, and hideTutorial then also stores isTemplateTutorialShown.
     */
    fun showTutorialOverlay() {

        val tutorialOverlay = findViewById<ConstraintLayout>(R.id.chooseTemplateTutorialConstraintLayout)
        val tutorialButtonSkip = findViewById<TextView>(R.id.chooseTemplateTutorialSkipButton)

        val lp = searchLayout!!.layoutParams as ConstraintLayout.LayoutParams
        lp.topToBottom = tutorialOverlay.id
        searchLayout!!.requestLayout()

        this.window
        tutorialButtonSkip.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("skip_all_selected_tutorial", mapOf("ScreenName" to "ChooseTemplateTutorial"))
            appPreferences.edit().putBoolean("areAllCreateTutorialsShown", true).apply()
            hideTutorial()
        }
    }

    /**
     * selectedTab is updated even when the data is not loaded yet. Each call builds a fresh
     * adapter from the unfiltered working list, so any search text already typed is not applied
     * again after a tab switch or reload.
     */
    fun selectTab(tab: Int){
        this.selectedTab = tab
        if (tab == 0 && this::items.isInitialized && this::recycler.isInitialized) {
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapterx = TemplateAdapter(this, items)
            recycler.swapAdapter(adapterx, false)
        }else if (tab == 1 && this::userItems.isInitialized && this::recycler.isInitialized) {
            recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapterx = TemplateAdapter(this, userItems)
            recycler.swapAdapter(adapterx, false)
        }
    }

    /**
     * Either stored flag hides the overlay. For example, areAllCreateTutorialsShown false and
     * isTemplateTutorialShown true still hides it, and the overlay is shown only when both flags
     * are false, which is the default when neither has been stored.
     */
    fun checkTutorialState(){
        val isTemplateTutorialShown = appPreferences.getBoolean("isTemplateTutorialShown", false)
        val areAllCreateTutorials = appPreferences.getBoolean("areAllCreateTutorialsShown", false)
        if(areAllCreateTutorials){
            hideTutorial()
        } else if(isTemplateTutorialShown == true){
            hideTutorial()
        } else{
            showTutorialOverlay()
        }
    }
}
