package com.mellavel.screens.edit_hopper.copy_hopper_config.bot_config_screen

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.copybot.CopyBotConfigAdapter
import com.mellavel.BaseActivity
import com.mellavel.R

/**
 * Screen that lists copy-bot config entries; the list content comes entirely from
 * CopyBotConfigAdapter.
 */
class CopyHopperCopyBotConfigScreen : BaseActivity() {
    lateinit var recycler: RecyclerView
    lateinit var backButton: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_copy_bot_config_screen_activity)

        bindViews()

        setupBackButton()
        setupRecycler()
    }

    override fun onStart() {
        super.onStart()

        // Views are rebound and a fresh adapter installed each time the screen becomes visible
        // again, so the list is rebuilt from current data.
        bindViews()
        setupRecycler()
    }

    fun setupBackButton() {
        backButton.setOnClickListener {
            finish()
        }
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = CopyBotConfigAdapter(this)
    }

    /**
     * Must run before setupBackButton and setupRecycler, because reading an unassigned lateinit
     * field throws.
     */
    fun bindViews() {
        recycler = findViewById(R.id.dallaBexConfigRecyclerView)
        backButton = findViewById(R.id.welvoRiaDallaBexConfigBackButton)
    }
}
