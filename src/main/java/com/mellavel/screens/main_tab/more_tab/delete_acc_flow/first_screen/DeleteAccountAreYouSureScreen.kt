/*
 * Asks the user to confirm account deletion as the first step of the delete flow. The close and
 * change-mind buttons both finish this activity, and the delete button starts
 * DeleteAccountSorryScreen. onCreate inflates the layout, binds the three buttons, then attaches
 * their click listeners.
 */
package com.mellavel.screens.main_tab.more_tab.delete_acc_flow.first_screen

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.more_tab.delete_acc_flow.second_screen.DeleteAccountSorryScreen
import com.google.android.material.button.MaterialButton

class DeleteAccountAreYouSureScreen : BaseActivity() {

    private lateinit var closeButton : ConstraintLayout
    private lateinit var changeMindButton : MaterialButton
    private lateinit var deleteButton : MaterialButton



    private fun bindListeners() {
        closeButton.setOnClickListener {
            onCloseClicked()
        }
        changeMindButton.setOnClickListener {
            onChangeMindClicked()
        }
        deleteButton.setOnClickListener {
            onDeleteClicked()
        }
    }



    // A képernyőt bezárja.
    private fun onCloseClicked() {
        finish()
    }

    /**
     * Has the same effect as closing.
     */
    private fun onChangeMindClicked() {
        finish()
    }

    private fun onDeleteClicked() {
        // This activity is not finished here, so going back from the next screen returns to this
        // one.
        val intent = Intent(this, DeleteAccountSorryScreen::class.java)
        startActivity(intent)
    }



    private fun bindViews() {
        closeButton = findViewById(R.id.deleteAccountAreYouSureCloseButton)
        changeMindButton = findViewById(R.id.deleteAccountAreYouSureChangeMindButton)
        deleteButton = findViewById(R.id.deleteAccountAreYouSureDeleteButton)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account_are_you_sure_screen)

        // The buttons are lateinit, so they must be bound before bindListeners uses them.
        bindViews()
        bindListeners()
    }



}
