/*
 * Shows the create-hopper tutorial layout and, when its create-hopper text is tapped, opens the
 * hopper-name screen through a companion helper that any activity can call.
 */
package com.mellavel.screens.tutorial

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mellavel.BaseActivity
import com.mellavel.screens.create_hopper.hopper_name.CreateHopperHopperNameActivity as CreateHopperNameTutorialActivity

class CreateHopperTutorialActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.mellavel.R.layout.tutorial_create_hopper_layout)

        val createHopperText = findViewById<TextView>(com.mellavel.R.id.createHopperText)

        createHopperText.setOnClickListener {
            openHopperNameTutorial(this, it)
        }
    }

    companion object {
        fun openHopperNameTutorial(activity: Activity, view: View) {
            val intent = Intent(activity, CreateHopperNameTutorialActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance of the name screen in this task to the
            // front instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            activity.startActivity(intent)
        }
    }
}
