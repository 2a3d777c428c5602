/*
 * Collects a name for a new hopper as the first step of hopper creation. Every edit is copied into
 * ExchangeSession, and Next opens CreateHopperChooseExchangeActivity. onCreate clears the session,
 * binds the views, attaches listeners and then uses two preference flags to decide whether the
 * name tutorial stays visible; hiding the tutorial re-anchors the input below the title. The
 * HopperSession cache decides whether the user may go back: with no cached hoppers, neither the
 * system back action nor the back button does anything. Tapping outside the focused field clears
 * its focus, hides the keyboard and refreshes the hint color.
 */
package com.mellavel.screens.create_hopper.hopper_name

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.session.ExchangeSession
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.create_hopper.choose_exchange.CreateHopperChooseExchangeActivity
import com.google.android.material.textfield.TextInputLayout
import unnamed.Hopper

class CreateHopperHopperNameActivity : BaseActivity() {
    lateinit var topTitleText: TextView
    lateinit var title: TextView
    lateinit var hint: String
    lateinit var hopperName: EditText
    lateinit var nextButton: Button
    lateinit var textLayout: TextInputLayout
    lateinit var backButton: ConstraintLayout

    lateinit var tutorialView: ConstraintLayout
    lateinit var tutorialTitle: TextView
    lateinit var tutorialDescription: TextView
    lateinit var tutorialSkipButton: TextView

    /**
     * Written only by loadCachedName when Next is clicked; a null session name is stored as "".
     */
    var cachedName: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_hopper_name_activity)
        initDataSource()
        // Must run before the calls below, since they all read lateinit views and would throw if
        // those were still unassigned.
        bindViews()
        initState()
        setupListeners()
        checkTutorialState()
        updateHintColor()
        // Starts disabled because the field is empty; onTextChanged toggles it from then on.
        nextButton.isEnabled = false

        AnalyticsTracker.instance.trackScreen("CreateHopperNameScreen")
        updateBackButton()
    }

    /**
     * When the hopper cache is null or empty, the back action is swallowed, so a user with no
     * hoppers cannot leave this screen this way.
     */
    override fun onBackPressed() {
        val hopperList = HopperSession.instance.getHopperCache() ?: listOf<Hopper>()
        if (hopperList.isNotEmpty()) {
            super.onBackPressed()
        }
    }

    /**
     * Treats a null cache as empty, as onBackPressed does; GONE also removes the button from
     * layout.
     */
    private fun updateBackButton() {
        val hopperList = HopperSession.instance.getHopperCache() ?: listOf<Hopper>()
        if (hopperList.isNotEmpty()) {
            backButton.visibility = View.VISIBLE
            backButton.isEnabled = true
        } else {
            backButton.visibility = View.GONE
            backButton.isEnabled = false
        }
    }

    private fun setupListeners() {
        hopperName.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                print("test")
                textLayout.applyHintColor(this@CreateHopperHopperNameActivity, R.color.authentication_hint_text_color)
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Length 0 disables Next. Typing "a" gives length 1, which enables it and applies
                // the fixed enabled colors; deleting that character disables it again.
                val isEnabled = hopperName?.length() != 0

                if (!isEnabled) {
                    nextButton?.isEnabled = false
                    nextButton?.setBackgroundColor(Color.rgb(220, 220, 223))
                    nextButton?.setTextColor(Color.rgb(90, 91, 114))
                    textLayout.applyHintColor(this@CreateHopperHopperNameActivity, R.color.authentication_hint_text_color)
                } else {
                    nextButton?.isEnabled = true
                    nextButton?.setBackgroundColor(Color.rgb(0, 178, 200))
                    nextButton?.setTextColor(Color.rgb(255, 255, 255))
                    textLayout.applyHintColor(this@CreateHopperHopperNameActivity, R.color.authentication_hint_text_color)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Writes the whole current text after every edit, so the session always holds the
                // latest name, including "" after the field is cleared.
                ExchangeSession.instance.setName(hopperName.text.toString())
                textLayout.applyHintColor(this@CreateHopperHopperNameActivity, R.color.authentication_hint_text_color)
            }
        })

        nextButton.setOnClickListener {
            // Proceeds only while the field is non-empty, as tracked in onTextChanged.
            if (nextButton.isEnabled) {
                AnalyticsTracker.instance.logEvent("create_hopper_started", null)
                val isTutorialShown = appPreferences.getBoolean("isNameTutorialShown46", false)
                val areAllTutorialsShown =
                    appPreferences.getBoolean("areAllCreateTutorialsShown", false)
                // Records that the name tutorial was seen, so checkTutorialState hides it the next
                // time this screen is created.
                if (!isTutorialShown) {
                    appPreferences.edit().putBoolean("isNameTutorialShown46", true).apply()
                }
                if (!areAllTutorialsShown) {
                    appPreferences.edit().putBoolean("isNameTutorialShown46", true).apply()
                }
                // This activity is not finished before the next one starts, so it stays on the
                // back stack.
                loadCachedName()
                hideTutorial()
                startActivity(Intent(this, CreateHopperChooseExchangeActivity::class.java))
            }
        }

        tutorialSkipButton.setOnClickListener {
            AnalyticsTracker.instance.logEvent("skip_all_selected_tutorial", mapOf("ScreenName" to "HopperNameTutorial"))
            // Sets the flag that checkTutorialState checks first, so the tutorial stays hidden on
            // later visits whatever the per-screen flag holds.
            appPreferences.edit().putBoolean("areAllCreateTutorialsShown", true).apply()
            hideTutorial()
        }

        // Calls finish only when cached hoppers exist; otherwise updateBackButton has already
        // hidden and disabled this button.
        backButton.setOnClickListener {
            val hopperList = HopperSession.instance.getHopperCache() ?: listOf<Hopper>()
            if (hopperList.isNotEmpty()) {
                finish()
            }
        }
    }

    /**
     * On each ACTION_DOWN, the raw screen coordinates of the touch are checked against the focused
     * EditText's global visible rectangle. A touch outside it clears focus and hides the keyboard.
     * The event is still passed to super, so the touched view receives it as usual.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                    updateHintColor()
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun initState() {}

    /**
     * Runs on every onCreate, including recreation, so a name from an earlier creation flow never
     * carries over.
     */
    private fun initDataSource() {
        ExchangeSession.instance.reset()
    }

    private fun bindViews() {
        topTitleText = findViewById(R.id.createHopperHopperNameTopViewTitleText)
        title = findViewById(R.id.createHopperHopperNameTitleText)
        // A literal string, not read from resources.
        hint = "Hopper name"
        hopperName = findViewById(R.id.createHopperHopperNameTextView)
        nextButton = findViewById(R.id.createHopperHopperNameNextButton)
        textLayout = findViewById(R.id.createHopperEnterHoperNameTextLayout)
        backButton = findViewById(R.id.createHopperHopperNameBackButton)

        tutorialView = findViewById(R.id.hopperNameTutorialConstraintLayout)
        tutorialTitle = findViewById(R.id.hopperNameTutorialTitle)
        tutorialDescription = findViewById(R.id.hopperNameTutorialDescription)
        tutorialSkipButton = findViewById(R.id.hopperNameTutorialSkipButton)
    }

    private fun updateHintColor() {
        // Empty text gives the pale gray hint and anything else the authentication color. The text
        // watcher always applies the authentication color, so pale gray is set only here, at
        // creation and after a tap outside the field.
        if (hopperName.text.toString() == "") {
            textLayout.applyHintColor(this, R.color.pale_gray_default_color)
        } else {
            textLayout.applyHintColor(this, R.color.authentication_hint_text_color)
        }
    }

    /**
     * Wraps one color in a ColorStateList, so the hint has that color in every view state.
     */
    private fun TextInputLayout.applyHintColor(
        context: Context,
        @ColorRes colorRes: Int
    ) {
        defaultHintTextColor = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
    }

    private fun loadCachedName() {
        cachedName = ExchangeSession.instance.name ?: ""
    }

    /**
     * The global flag is checked first, then the per-screen flag, and the tutorial is shown only
     * when both are false. For example, global false with per-screen true hides it, while false
     * with false shows it.
     */
    private fun checkTutorialState() {
        val isTutorialShown = appPreferences.getBoolean("isNameTutorialShown46", false)
        val areAllTutorialsShown =
            appPreferences.getBoolean("areAllCreateTutorialsShown", false)

        when {
            areAllTutorialsShown -> {
                hideTutorial()
            }
            isTutorialShown -> {
                hideTutorial()
            }
            else -> {
                showTutorial()
            }
        }
    }

    private fun showTutorial() {
        // The cast requires textLayout's parent to be a ConstraintLayout. Anchoring the input's
        // top to the tutorial's bottom keeps it below the tutorial, and requestLayout applies the
        // change.
        val layoutParams = textLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topToBottom = tutorialView.id
        textLayout.requestLayout()

        window?.apply {

        }
    }

    /**
     * Anchors the input back below the title and removes the tutorial from layout. Calling this
     * again when the tutorial is already hidden repeats the same settings.
     */
    private fun hideTutorial() {
        val layoutParams = textLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topToBottom = title.id
        textLayout.requestLayout()

        tutorialView.visibility = View.GONE
        tutorialView.isEnabled = false
    }
}
