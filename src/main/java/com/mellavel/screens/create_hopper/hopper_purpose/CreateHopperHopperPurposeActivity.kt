/*
 * Shows the step of hopper creation where the user chooses between connecting to an exchange and
 * using the simulator, with an optional tutorial overlay on first visit. onCreate binds the views,
 * decides whether the tutorial is shown, fills in the connect label from the session's exchange
 * and then wires the clicks. Each choice writes a code into ExchangeSession's description and then
 * opens the next screen. Whether the tutorial is shown depends on two app preference flags: one
 * for this screen and one that skips all create tutorials.
 */
package com.mellavel.screens.create_hopper.hopper_purpose

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.analytics.AnalyticsTracker
import app.session.ExchangeSession

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.create_hopper.configure_options.CreateHopperConfigureOptionsActivity
import com.mellavel.screens.create_hopper.connect_to_exchange.CreateHopperConnectToExchangeActivity

class CreateHopperHopperPurposeActivity : BaseActivity()
{
    lateinit var topViewTitleText: TextView
    lateinit var title: TextView
    lateinit var connectExchangeTextView: TextView
    lateinit var simulatorText: TextView
    lateinit var simulatorDescription: TextView

    lateinit var connectToExchangeButton: ConstraintLayout
    lateinit var simulatorButton: ConstraintLayout
    lateinit var backButton: ConstraintLayout

    lateinit var tutorialView: ConstraintLayout
    lateinit var tutorialTitle: TextView
    lateinit var tutorialDescription: TextView
    lateinit var tutorialSkipButton: TextView
    lateinit var outsideView: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.create_hopper_hopper_purpose_activity)
        // Must run before the calls below, because they read lateinit fields that are only
        // assigned here and would otherwise throw UninitializedPropertyAccessException.
        bindViews()
        showTutorialIfNeeded()
        updateConnectText()
        bindClickListeners()

        AnalyticsTracker.getInstance().trackScreen("CreateHopperPurposeScreen")
    }

    fun showTutorialIfNeeded()
    {
        val isTutorialShown = getAppPreferences().getBoolean("isPurposeTutorialShown", false)
        val areAllTutorialsShown = getAppPreferences().getBoolean("areAllCreateTutorialsShown", false)
        // The skip-all flag wins over the per-screen flag, so the tutorial is attached only when
        // both are false. For example, areAll=false and isShown=true dismisses it.
        if(areAllTutorialsShown)
        {
            dismissTutorial()
        }
        else
        {
            if(isTutorialShown)
            {
                dismissTutorial()
            }
            else
            {
                attachToTutorial()
            }
        }
    }

    fun updateConnectText()
    {
        // With no exchange in the session the name falls back to empty, and the label becomes the
        // connect_to string followed by a space.
        val exchangeName = ExchangeSession.getInstance().getExchange()?.name ?: ""
        // capitalize upper-cases only the first character, so "abc exchange" becomes "Abc
        // exchange".
        connectExchangeTextView.text = getString(R.string.connect_to) + " " + exchangeName.capitalize()
    }

    // Bindings
    fun bindViews()
    {
        topViewTitleText = findViewById(R.id.createHopperHopperPurposeTopViewTitleText)
        title = findViewById(R.id.createHopperHopperPurposeTitleText)
        connectExchangeTextView = findViewById(R.id.connectToExchangeText)
        simulatorText = findViewById(R.id.hopperPurposeSimulatorTitle)
        simulatorDescription = findViewById(R.id.hopperPurposeSimulatorDescriptionText)
        connectToExchangeButton = findViewById(R.id.connectToExchangeLayout)
        simulatorButton = findViewById(R.id.hopperPurposeSimulatorLayout)
        backButton = findViewById(R.id.createHopperHopperPurposeBackButton)
        tutorialView = findViewById(R.id.hopperPurposeTutorialConstraintLayout)
        tutorialTitle = findViewById(R.id.hopperPurposeTutorialTitle)
        tutorialDescription = findViewById(R.id.hopperPurposeTutorialDescription)
        tutorialSkipButton = findViewById(R.id.hopperPurposeTutorialSkipButton)
        outsideView = findViewById(R.id.hopperPurposeOutsideConstraintLayout)
    }

    fun bindClickListeners()
    {
        connectToExchangeButton.setOnClickListener {
            dismissTutorial()
            // The description is set to "0" for the exchange path and to "1" for the simulator
            // path, before the next activity starts.
            ExchangeSession.getInstance().setDescription("0")
            AnalyticsTracker.getInstance().logEvent("connect_exchange_selected_create_hopper", null)
            val intent = Intent(this@CreateHopperHopperPurposeActivity, CreateHopperConnectToExchangeActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new copy when the user comes back through this step.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        simulatorButton.setOnClickListener {
            dismissTutorial()
            ExchangeSession.getInstance().setDescription("1")
            AnalyticsTracker.getInstance().logEvent("simulator_selected_create_hopper", null)
            val intent = Intent(this@CreateHopperHopperPurposeActivity, CreateHopperConfigureOptionsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }

        backButton.setOnClickListener {
            finish()
        }

        tutorialSkipButton.setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("skip_all_selected_tutorial", mapOf("ScreenName" to "HopperPurposeTutorial"))
            // Setting the global flag makes showTutorialIfNeeded dismiss the tutorial on every
            // later visit. dismissTutorial also sets this screen's own flag.
            getAppPreferences().edit().putBoolean("areAllCreateTutorialsShown", true).apply()
            dismissTutorial()
        }

        outsideView.setOnClickListener {
            // Tapping outside marks only this screen's tutorial as seen. The view is then disabled
            // so further taps do nothing.
            getAppPreferences().edit().putBoolean("isPurposeTutorialShown", true).apply()
            dismissTutorial()
            outsideView.isEnabled = false
        }
    }

    /**
     * Constrains the connect button below the tutorial card, so the options sit beneath the
     * overlay instead of under the title.
     */
    fun attachToTutorial()
    {
        (connectToExchangeButton.layoutParams as ConstraintLayout.LayoutParams).topToBottom = tutorialView.id
        // A constraint change on existing layout params takes effect only after a new layout pass.
        connectToExchangeButton.requestLayout()

        window
    }

    /**
     * Restores the connect button's constraint to the title, hides the card and records this
     * screen's tutorial as seen. This runs even when the tutorial was never attached.
     */
    fun dismissTutorial()
    {
        (connectToExchangeButton.layoutParams as ConstraintLayout.LayoutParams).topToBottom = title.id
        connectToExchangeButton.requestLayout()

        // GONE removes the card from the layout, so it leaves no empty space above the re-anchored
        // button.
        tutorialView.visibility = View.GONE
        tutorialView.isEnabled = false

        getAppPreferences().edit().putBoolean("isPurposeTutorialShown", true).apply()

        window
    }
}
