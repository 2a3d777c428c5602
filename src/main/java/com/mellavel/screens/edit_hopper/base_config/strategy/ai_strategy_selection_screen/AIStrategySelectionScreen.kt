/*
 * Builds a strategy settings screen showing a title, a list and save and back controls. onCreate
 * inflates the layout, then initViews binds the views into the lateinit fields, then
 * setupListeners attaches click handlers to them, and this order is required. The back control
 * closes the activity.
 */
package com.mellavel.screens.edit_hopper.base_config.strategy.ai_strategy_selection_screen

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R

class AIStrategySelectionScreen : BaseActivity() {
    lateinit var title: TextView
    lateinit var recycler: RecyclerView
    lateinit var saveButton: Button
    lateinit var backButton: ConstraintLayout

    /**
     * Must run after setContentView so the IDs resolve within the inflated layout.
     */
    fun initViews() {
        recycler = findViewById(R.id.aiStrategySelectionRecycler)
        saveButton = findViewById(R.id.aiStrategySelectionSaveButton)
        backButton = findViewById(R.id.aiStrategySelectionBackButton)
        title = findViewById(R.id.aiStrategySelectionTitleText)
        title.text = "Strategy Settings"
    }

    /**
     * Calling this before initViews would throw UninitializedPropertyAccessException, since both
     * buttons are lateinit.
     */
    fun setupListeners() {
        saveButton.setOnClickListener { onSaveClick(it) }
        backButton.setOnClickListener { onBackClick(this, it) }
    }

    /**
     * finish() ends this activity, so the system shows the previous entry in the back stack.
     */
    private fun onBackClick(screen: AIStrategySelectionScreen, view: View) {
        // go back
        screen.finish()
    }

    private fun onSaveClick(view: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aistrategy_selection_screen)
        initViews()
        setupListeners()
    }
}
