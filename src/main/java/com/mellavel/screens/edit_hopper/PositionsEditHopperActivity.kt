package com.mellavel.screens.edit_hopper

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellavel.BaseActivity
import com.mellavel.R
import app.analytics.AnalyticsTracker
import app.ui.hopper.EditHopperAdvancedFragment
import app.ui.hopper.HopperBasicFragment

class PositionsEditHopperActivity : BaseActivity() {

    /**
     * Both fragments are created once and kept, so switching tabs re-adds the same instances
     * rather than new ones.
     */
    var basicFragment = HopperBasicFragment()
    var advancedFragment = EditHopperAdvancedFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_activity)

        // The basic tab is shown on every create, whatever tab was open before a recreation.
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.editHopperflFragment, basicFragment)
            commit()
        }

        setupViews()

        AnalyticsTracker.getInstance().trackScreen("PrideNexSettingsScreen")
    }

    fun setupViews() {
        val basicMenuButton = findViewById<ConstraintLayout>(R.id.prideNexBasicMenuButton)
        val advancedMenuButton = findViewById<ConstraintLayout>(R.id.prideNexAdvancedMenuButton)
        val saveEditButton: TextView = findViewById<TextView>(R.id.prideNexSaveButton)
        val basicText: TextView = findViewById<TextView>(R.id.basicText)
        val advancedText: TextView = findViewById<TextView>(R.id.advancedText)

        val backButton = findViewById<ImageView>(R.id.positionsPrideNexBackButton)
        backButton.setOnClickListener {
            super.onBackPressed()
        }

        // Basic tab: highlight it, show the save button and show the basic settings
        basicMenuButton.setOnClickListener {
            saveEditButton.visibility = View.VISIBLE
            // The selected tab gets an accent background with white text, and the other gets a
            // white background with grey text. Both handlers set all four colours so the tabs
            // never both look selected.
            basicMenuButton.setBackgroundColor(Color.parseColor("#00B2C8"))
            advancedMenuButton.setBackgroundColor(Color.parseColor("#FFFFFF"))
            basicText.setTextColor(Color.parseColor("#FFFFFF"))
            advancedText.setTextColor(Color.parseColor("#5A5B72"))
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.editHopperflFragment, basicFragment)
                commit()
            }
        }

        // Advanced tab: highlight it, hide the save button and show the advanced settings
        advancedMenuButton.setOnClickListener {
            // INVISIBLE rather than GONE keeps the save button's space, so the header layout does
            // not shift between tabs.
            saveEditButton.visibility = View.INVISIBLE
            advancedMenuButton.setBackgroundColor(Color.parseColor("#00B2C8"))
            basicMenuButton.setBackgroundColor(Color.parseColor("#FFFFFF"))
            advancedText.setTextColor(Color.parseColor("#FFFFFF"))
            basicText.setTextColor(Color.parseColor("#5A5B72"))
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.editHopperflFragment, advancedFragment)
                commit()
            }
        }

        saveEditButton.setOnClickListener {
        }
    }
}
