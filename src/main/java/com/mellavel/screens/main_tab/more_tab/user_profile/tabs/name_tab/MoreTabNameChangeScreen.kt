/*
 * Lets the user edit a name taken from a profile passed as JSON in the intent's "profile" extra,
 * and save it through PelmelixUser.updateUserProfile. onCreate must bind views before
 * setupNameField, which writes to nameText and saveButton. Saving runs the update on an IO
 * coroutine, then switches to the main dispatcher to show a success dialog whose button leaves the
 * screen.
 */
package com.mellavel.screens.main_tab.more_tab.user_profile.tabs.name_tab

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser
import unnamed.UserProfile

class MoreTabNameChangeScreen: BaseActivity() {
    var profile: UserProfile? = null
    lateinit var backButton: ConstraintLayout
    lateinit var nameText: EditText
    lateinit var saveButton: Button

    private fun setupNameField(){
        // A missing extra becomes an empty string, for which Gson yields null, so profile stays
        // null and the field starts empty.
        val json = intent.extras?.getString("profile") ?: ""
        profile = Gson().fromJson(json, UserProfile::class.java)

        // The text is set before the watcher is attached, so this first fill does not change the
        // save button's visibility.
        nameText.setText(profile?.name ?: "")
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The button shows only while the text differs from the stored name: with name
                // "Ana", typing "Anna" shows it and erasing back to "Ana" hides it. With a null
                // profile, any text counts as changed.
                saveButton.visibility = if (profile?.name != s.toString()) View.VISIBLE else View.INVISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
    }

    private fun bindViews(){
        backButton = findViewById(R.id.moreTabUserNameChangeScreenBackButton)
        nameText = findViewById(R.id.moreTabUserNameChangeScreenNameEditText)
        saveButton = findViewById(R.id.moreTabUserNameChangeScreenSaveButton)
    }

    private fun bindListeners(){
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { onSaveRequested() }
    }

    private fun onSaveRequested(){
        saveName()
    }

    private fun saveName(){
        val name = nameText.text.toString()
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            // Only the first argument carries a value; the callback's name parameter shadows the
            // local name.
            PelmelixUser.updateUserProfile( name, null, null, null, null, null, null, null, null, null) { name, error ->

                LoaderManager.getInstance().dismissLoader()

                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null){
                        // On error no dialog appears and the screen stays open with the edited
                        // text.
                        println(error)
                    }
                    else{
                        AlertDialogManager.getInstance().show(DialogType.SUCCESS,
                            this@MoreTabNameChangeScreen,
                            getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok)){
                            println(name)
                            super.onBackPressed()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_tab_name_change_screen)

        bindViews()
        setupNameField()
        bindListeners()
    }
}
