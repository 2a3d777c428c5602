/*
 * Shows the exchanges to pick from while creating a hopper, with an optional tutorial panel above
 * the list. onCreate binds views and uses two saved preference flags to decide on the panel. It
 * then calls loadExchanges, which shows a loader and fetches exchanges on an IO coroutine. The
 * result is stored in ExchangeSession and the exchanges field, and the adapter is built and the
 * loader dismissed on the main thread. Showing or hiding the panel works by re-anchoring the
 * recycler's top constraint to the panel or to the title.
 */
package com.mellavel.screens.create_hopper.choose_exchange

import app.chooseexchange.ChooseExchangeAdapter
import app.analytics.AnalyticsTracker
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import recyclertouch.RecyclerTouchListener
import app.session.ExchangeSession
import unnamed.PelmelixExchange
import unnamed.Exchange

class CreateHopperChooseExchangeActivity : BaseActivity()
{
    lateinit var recycler: RecyclerView
    lateinit var topTitle: TextView
    lateinit var title: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var selectedExchange: Exchange
    /**
     * The adapter built in setupRecycler wraps this list. A successful load replaces it with a new
     * list rather than filling the old one.
     */
    var exchanges: MutableList<Exchange> = ArrayList()
    var searchQuery: String? = ""

    lateinit var tutorialView : ConstraintLayout
    lateinit var tutorialTitle : TextView
    lateinit var tutorialDescription : TextView
    lateinit var tutorialSkipButton : TextView

    /**
     * Dismisses the loader that startTutorialTracking shows; loadExchanges calls the two as a
     * pair.
     */
    fun hideTutorialHint()
    {
        LoaderManager.getInstance().dismissLoader()
    }

    fun hideExchangeTutorial()
    {
        // Anchors the recycler to the title so the list takes the space of the hidden panel.
        // requestLayout is needed because editing the params fields alone does not trigger a new
        // layout.
        val params = recycler.layoutParams as ConstraintLayout.LayoutParams
        params.topToBottom = title.id
        recycler.requestLayout()
        tutorialView.visibility = View.GONE
        tutorialView.isEnabled = false

        // Saving this flag makes showTutorialIfNeeded hide the panel on later visits.
        appPreferences.edit().putBoolean("isExchangeTutorialShown", true).apply()
    }

    fun bindBackButton() {
        backButton.setOnClickListener {
            finish()
        }
    }

    fun setupRecycler() {
        val adapter = ChooseExchangeAdapter(this, exchanges)

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        adapter.notifyDataSetChanged()
    }

    fun addRecyclerTouchListener() {
        recycler.addOnItemTouchListener(RecyclerTouchListener(this, recycler, object : RecyclerTouchListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {}

            override fun onItemLongPress(view: View?, position: Int) {}
        }))
    }

    fun bindViews()
    {
        topTitle = findViewById(R.id.createHopperChooseExchangeTopViewTitleText)
        title = findViewById(R.id.createHopperChooseExchangeTitleText)
        recycler = findViewById(R.id.createHopperChooseExchangeRecyclerView)
        backButton = findViewById(R.id.createHopperChooseExchangeBackButton)

        tutorialView = findViewById(R.id.chooseExchangeTutorialConstraintLayout)
        tutorialTitle = findViewById(R.id.chooseExchangeTutorialTitle)
        tutorialDescription = findViewById(R.id.chooseExchangeTutorialDescription)
        tutorialSkipButton = findViewById(R.id.chooseExchangeTutorialSkipButton)
        // Skipping sets areAllCreateTutorialsShown as well as the flag that hideExchangeTutorial
        // saves, so both branches of showTutorialIfNeeded will hide this panel from then on.
        tutorialSkipButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent2("skip_all_selected_tutorial", mapOf("ScreenName" to "ChooseExchangeTutorial"))
            appPreferences.edit().putBoolean("areAllCreateTutorialsShown", true).apply()
            hideExchangeTutorial()
        }
    }

    fun startTutorialTracking()
    {
        LoaderManager.getInstance().showLoader(this)
    }

    fun showExchangeTutorial()
    {
        // Places the list below the tutorial panel; the panel's visibility is not changed here.
        val params = recycler.layoutParams as ConstraintLayout.LayoutParams
        params.topToBottom = tutorialView.id
        recycler.requestLayout()
        window
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_choose_exchange_activity)
        // Must run before showTutorialIfNeeded and loadExchanges, since both read lateinit views
        // assigned here.
        bindViews()
        showTutorialIfNeeded()
        loadExchanges()
        noOp()
        bindBackButton()
        Log.d("CANOVIMAGE", ExchangeSession.getInstance().logo.toString())
        AnalyticsTracker.getInstance().trackScreen("CreateHopperChooseExchangeScreen")
    }

    fun showTutorialIfNeeded()
    {
        val hasSeenExchTutorial = appPreferences.getBoolean("isExchangeTutorialShown", false)
        val allTutorialsShown = appPreferences.getBoolean("areAllCreateTutorialsShown", false)
        // The panel is shown only when both flags are false. For example, all=false with seen=true
        // still hides it.
        if (allTutorialsShown)
        {
            hideExchangeTutorial()
        }
        else if (hasSeenExchTutorial)
        {
            hideExchangeTutorial()
        }
        else
        {
            showExchangeTutorial()
        }
    }

    fun noOp() {

    }

    fun loadExchanges() {
        // The loader is shown before the coroutine starts, so it covers the whole fetch.
        startTutorialTracking()
        CoroutineScope(Dispatchers.IO).launch{
            PelmelixExchange.getExchanges { exchanges, hapiError ->
                if(hapiError != null) {
                    FirebaseCrashlytics.getInstance().log("Get Exchanges ${hapiError.errMessage}")
                    Log.d("err", hapiError.toString())
                    // Dispatched to Main so the Toast is made on the UI thread, whichever thread
                    // invokes this callback.
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(this@CreateHopperChooseExchangeActivity, "Could not load exchanges", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A null list becomes an empty one. Each toMutableList call makes a separate
                    // copy, so the session and the field do not share one list.
                    ExchangeSession.getInstance().exchanges = exchanges?.toMutableList() ?: mutableListOf()
                    this@CreateHopperChooseExchangeActivity.exchanges = exchanges?.toMutableList() ?: mutableListOf()
                }
            }
            // UI work has to run on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                // This block is launched after getExchanges returns, whether or not an error was
                // reported, so the loader is dismissed in both cases.
                setupRecycler()
                hideTutorialHint()
            }
        }
    }
}
