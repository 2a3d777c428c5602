/*
 * Collects a six-character one-time code in six single-character EditText fields and keeps each
 * character in step with an OtpViewModel. Text watchers store each typed character in the view
 * model and move focus to the next field, the first field also spreads a multi-character paste
 * across the fields, and the delete key moves focus back using focusedIndex. Continue asks the
 * view model to combine and verify the code, and LiveData observers drive the button state,
 * loader, alerts, resend countdown and the move to the main tab. onCreate must bind views and
 * create the view model before any watcher, listener or observer runs, because all of them read
 * the lateinit fields.
 */
package com.mellavel.screens.auth.device_auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import auth.otp.OtpViewModel
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import app.auth.LoaderManager
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import io.intercom.android.sdk.Intercom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OTPScreen : BaseActivity() {
    lateinit var otpInput1: EditText
    lateinit var otpInput2: EditText
    lateinit var otpInput3: EditText
    lateinit var otpInput4: EditText
    lateinit var otpInput5: EditText
    lateinit var otpInput6: EditText
    lateinit var supportButton: ImageView
    lateinit var continueButton: Button
    lateinit var resendButton: TextView
    lateinit var viewModel: OtpViewModel
    /**
     * Mirrors the view model's submit-enabled value (false when null); updateContinueButton
     * enables the continue button only while this is true.
     */
    var isLoading: Boolean = false
    /**
     * Zero-based index, 0 to 5, of the field treated as current; touch, focusOtpField and
     * syncFocusedIndex write it, and onKeyUp reads it to step back on delete.
     */
    var focusedIndex: Int = 0
    /**
     * Holds the trimmed text of a paste into the first field; focusOtpField clears it whenever
     * focus lands on the sixth field.
     */
    var otpCode: String = ""

    private fun handleContinueClick(view: View?) {
        // combineOtp is called before verifyDevice so verification runs after the six stored
        // characters have been combined in the view model.
        viewModel.combineOtp()
        viewModel.verifyDevice()
    }

    private fun handleResendClick(view: View?) {
        // After asking for a new email, the countdown is restarted so the resend button is
        // disabled again until it reaches zero.
        viewModel.resendEmail()
        observeResendCooldown()
    }

    private fun handleSupportClick(view: View?) {
        openIntercom()
    }

    private fun openIntercom() {
        Intercom.client().present()
    }

    fun openMainTab() {
        val intent: Intent = Intent(this, TabBarMainActivity::class.java)
        // REORDER_TO_FRONT brings an existing TabBarMainActivity in the task to the front instead
        // of stacking a new one; this screen is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun setClickListeners() {
        continueButton.setOnClickListener { view -> handleContinueClick(view) }
        resendButton.setOnClickListener { view -> handleResendClick(view) }
        supportButton.setOnClickListener { view: View? -> handleSupportClick(view) }
        // Focus listeners are installed here, so calling setClickListeners also sets up the touch
        // tracking for all six fields.
        setFocusListeners()
    }

    fun setFocusListeners() {
        // Each touch listener only records the field's index and returns false, so the EditText
        // still handles the touch itself (focus, cursor placement).
        otpInput1.setOnTouchListener { v, event ->
            focusedIndex = 0
            false
        }

        otpInput2.setOnTouchListener { v, event ->
            focusedIndex = 1
            false
        }

        otpInput3.setOnTouchListener { v, event ->
            focusedIndex = 2
            false
        }

        otpInput4.setOnTouchListener { v, event ->
            focusedIndex = 3
            false
        }

        otpInput5.setOnTouchListener { v, event ->
            focusedIndex = 4
            false
        }

        otpInput6.setOnTouchListener { v, event ->
            focusedIndex = 5
            false
        }
    }

    fun initViewModel() {
        // ViewModelProvider(this) scopes the view model to this activity, so the same instance is
        // returned after a configuration change.
        viewModel = ViewModelProvider(this).get(OtpViewModel::class.java)
    }

    fun bindViews() {
        // Must run before any other method here, since every other method reads these lateinit
        // fields and would throw UninitializedPropertyAccessException otherwise.
        otpInput1 = findViewById(R.id.otpCode1)
        otpInput2 = findViewById(R.id.otpCode2)
        otpInput3 = findViewById(R.id.otpCode3)
        otpInput4 = findViewById(R.id.otpCode4)
        otpInput5 = findViewById(R.id.otpCode5)
        otpInput6 = findViewById(R.id.otpCode6)
        supportButton = findViewById(R.id.otpSupportButton)
        continueButton =
            findViewById(R.id.newDeviceLoginScreenContinueButton)
        resendButton =
            findViewById(R.id.newDeviceLoginScreenResendEmailTextButton)
    }

    /**
     * Focuses the given field, records its index, places the cursor after its text and asks for
     * the soft keyboard; a field that is none of the six leaves focusedIndex unchanged.
     */
    fun focusOtpField(otpET: EditText) {
        // Set focus on the specified EditText
        otpET.requestFocus()

        // Update the focused index based on the focused EditText
        if (otpET == otpInput1) {
            focusedIndex = 0
        } else if (otpET == otpInput2) {
            focusedIndex = 1
        } else if (otpET == otpInput3) {
            focusedIndex = 2
        } else if (otpET == otpInput4) {
            focusedIndex = 3
        } else if (otpET == otpInput5) {
            focusedIndex = 4
        } else if (otpET == otpInput6) {
            focusedIndex = 5
        }

        // Reset the OTP code if on the last OTP input field
        if (focusedIndex == 5) {
            // Landing on the last field clears otpCode, whichever path moved focus there.
            otpCode = ""
        }

        // Move the cursor to the end of the text in the focused field
        otpET.setSelection(otpET.length())

        // Get the InputMethodManager to show the keyboard
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        // Show the keyboard with the specified EditText as the target
        imm!!.showSoftInput(otpET, InputMethodManager.SHOW_IMPLICIT)
    }


    /**
     * Seconds equal to 0 show the plain resend label and enable the button; any other value shows
     * the label with the seconds appended and disables it, e.g. 30 gives the label followed by
     * "(30s)".
     */
    fun observeResendCooldown() {
        viewModel.startCountdown()
        viewModel.getCountdownSeconds().observe(
            this,
            Observer { seconds ->
                if (seconds != null && seconds == 0) {
                    resendButton.text = getString(com.mellavel.R.string.resend_email)
                    resendButton.isEnabled = true
                } else {
                    resendButton.text =
                        getString(com.mellavel.R.string.resend_email) + "(" + seconds + "s)"
                    resendButton.isEnabled = false
                }
            })
    }

    /**
     * The first field does its work in onTextChanged so it can see how many characters one change
     * inserted; the other five react in afterTextChanged.
     */
    fun setupOtpTextWatchers() {
        otpInput1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A paste of several characters is spread over the fields
                if (count > 1) {
                    otpCode = s.toString().trim()
                    // For example, pasting "123456789" trims to the same text, take(6) gives
                    // "123456", each character goes to field 1 to 6 and the view model, and focus
                    // ends on the sixth field.
                    if (otpCode.length >= 6) {
                        otpCode = otpCode.trim()
                        otpCode = otpCode.take(6)
                        val char1 = otpCode[0].toString()
                        val char2 = otpCode[1].toString()
                        val char3 = otpCode[2].toString()
                        val char4 = otpCode[3].toString()
                        val char5 = otpCode[4].toString()
                        val char6 = otpCode[5].toString()
                        // setText on the first field re-enters this watcher with a one-character
                        // change, which takes the single-character branch below, and setText on
                        // fields 2 to 6 fires their own watchers, which store the same characters
                        // again.
                        otpInput1.setText(char1)
                        otpInput2.setText(char2)
                        otpInput3.setText(char3)
                        otpInput4.setText(char4)
                        otpInput5.setText(char5)
                        otpInput6.setText(char6)
                        viewModel.setOtp1(char1)
                        viewModel.setOtp2(char2)
                        viewModel.setOtp3(char3)
                        viewModel.setOtp4(char4)
                        viewModel.setOtp5(char5)
                        viewModel.setOtp6(char6)
                        focusOtpField(otpInput6)
                    } else {
                        // A shorter paste fills as many leading fields as it has characters and
                        // moves focus to the next empty field, e.g. "1234" fills fields 1 to 4 and
                        // focuses field 5; one or zero characters after trimming does nothing
                        // here.
                        when (otpCode.length) {
                            5 -> {
                                val char1 = otpCode[0].toString()
                                val char2 = otpCode[1].toString()
                                val char3 = otpCode[2].toString()
                                val char4 = otpCode[3].toString()
                                val char5 = otpCode[4].toString()
                                otpInput1.setText(char1)
                                otpInput2.setText(char2)
                                otpInput3.setText(char3)
                                otpInput4.setText(char4)
                                otpInput5.setText(char5)
                                viewModel.setOtp1(char1)
                                viewModel.setOtp2(char2)
                                viewModel.setOtp3(char3)
                                viewModel.setOtp4(char4)
                                viewModel.setOtp5(char5)
                                focusOtpField(otpInput6)
                            }
                            4 -> {
                                val char1 = otpCode[0].toString()
                                val char2 = otpCode[1].toString()
                                val char3 = otpCode[2].toString()
                                val char4 = otpCode[3].toString()
                                otpInput1.setText(char1)
                                otpInput2.setText(char2)
                                otpInput3.setText(char3)
                                otpInput4.setText(char4)
                                viewModel.setOtp1(char1)
                                viewModel.setOtp2(char2)
                                viewModel.setOtp3(char3)
                                viewModel.setOtp4(char4)
                                focusOtpField(otpInput5)
                            }
                            3 -> {
                                val char1 = otpCode[0].toString()
                                val char2 = otpCode[1].toString()
                                val char3 = otpCode[2].toString()
                                otpInput1.setText(char1)
                                otpInput2.setText(char2)
                                otpInput3.setText(char3)
                                viewModel.setOtp1(char1)
                                viewModel.setOtp2(char2)
                                viewModel.setOtp3(char3)
                                focusOtpField(otpInput4)
                            }
                            2 -> {
                                val char1 = otpCode[0].toString()
                                val char2 = otpCode[1].toString()
                                otpInput1.setText(char1)
                                otpInput2.setText(char2)
                                viewModel.setOtp1(char1)
                                viewModel.setOtp2(char2)
                                focusOtpField(otpInput3)
                            }
                            else -> {}
                        }
                    }
                } else {
                    // A single typed character is stored and focus moves to field 2; a deletion
                    // that leaves the field empty skips both.
                    if (s.toString().length > 0) {
                        viewModel.setOtp1(s.toString())
                        viewModel.updateSubmitEnabled()
                        focusOtpField(otpInput2)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Runs after every change, including the re-entrant ones caused by the paste
                // handling, so the button always reflects the latest isLoading.
                updateContinueButton()
            }
        })

        otpInput2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateContinueButton()
                // An empty field (after a delete or the clearing in onStart) skips storing and
                // does not move focus.
                if (s.toString().length > 0) {
                    viewModel.setOtp2(s.toString())
                    viewModel.updateSubmitEnabled()
                    focusOtpField(otpInput3)
                }
            }
        })

        otpInput3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateContinueButton()
                if (s.toString().length > 0) {
                    viewModel.setOtp3(s.toString())
                    viewModel.updateSubmitEnabled()
                    focusOtpField(otpInput4)
                }
            }
        })

        otpInput4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateContinueButton()
                if (s.toString().length > 0) {
                    viewModel.setOtp4(s.toString())
                    viewModel.updateSubmitEnabled()
                    focusOtpField(otpInput5)
                }
            }
        })

        otpInput5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateContinueButton()
                if (s.toString().length > 0) {
                    viewModel.setOtp5(s.toString())
                    viewModel.updateSubmitEnabled()
                    focusOtpField(otpInput6)
                }
            }
        })

        otpInput6.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Unlike the other fields, the sixth stores its text even when empty and never
                // moves focus, since there is no next field.
                viewModel.setOtp6(s.toString())
                viewModel.updateSubmitEnabled()
                updateContinueButton()
            }
        })
    }

    fun observeViewModel() {
        viewModel.getSubmitEnabled().observe(
            this,
            Observer { otpChanged: Boolean? -> this.isLoading = viewModel.getSubmitEnabled().value ?: false })

        viewModel.getError().observe(this, Observer { error: String? ->
            if (error!!.length > 0 || !error.isBlank()) {
                TopAlertManager.getInstance()
                    .show(MessageType.ERROR, this, error)
            }
        })

        viewModel.getLoading().observe(this, Observer({ isLoading: Boolean? ->
            CoroutineScope(Dispatchers.Main).launch {
                if (isLoading == true) {
                    LoaderManager
                        .getInstance()
                        .showLoader(this@OTPScreen)
                } else {
                    LoaderManager
                        .getInstance()
                        .dismissLoader()
                }
            }
        }))

        viewModel.getProfileLoaded().observe(
            this,
            Observer { profileLoaded: Boolean? ->
                if (profileLoaded!!) {
                    openMainTab()
                }
            })

        viewModel.getResendStatus().observe(
            this,
            Observer<Int?> { resendStatus ->
                when (resendStatus) {
                    // Status 0 shows a success alert and 1 shows the wait message; null or any
                    // other value shows nothing.
                    0 -> {
                        TopAlertManager
                            .getInstance()
                            .show(
                                MessageType.SUCCESS,
                                this,
                                getString(R.string.email_resend_success)
                            )
                    }
                    1 -> {
                        TopAlertManager
                            .getInstance()
                            .show(
                                MessageType.ERROR, this, getString(R.string.you_need_to_wait_order)
                            )
                    }
                }
            }
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authentication_new_device_login_screen_activity)
        bindViews()
        // The view model is created after bindViews and before every step below, since the
        // watchers and observers call it.
        initViewModel()
        setupOtpTextWatchers()
        setClickListeners()
        // Focuses the first field and shows the keyboard; syncFocusedIndex then reads focusedIndex
        // back from whichever field actually has focus.
        focusOtpField(otpInput1)
        syncFocusedIndex()
        // The resend countdown starts as soon as the screen opens, so resend starts out disabled.
        observeResendCooldown()
        observeViewModel()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the delete key is handled; at index 0 nothing moves, and the event is always passed
        // on to super.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Move focus from the current field to the previous one
            when (focusedIndex) {
                1 -> {
                    // For example, with focusedIndex 3 (the fourth field), focus moves to the
                    // third field and the index becomes 2; focusOtpField would set the same index.
                    focusedIndex = 0
                    focusOtpField(otpInput1)
                }

                2 -> {
                    focusedIndex = 1
                    focusOtpField(otpInput2)
                }

                3 -> {
                    focusedIndex = 2
                    focusOtpField(otpInput3)
                }

                4 -> {
                    focusedIndex = 3
                    focusOtpField(otpInput4)
                }

                5 -> {
                    focusedIndex = 4
                    focusOtpField(otpInput5)
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        //clear fields
        otpInput1.setText("")
        // Clearing fires the watchers: the empty fields skip storing, the first field takes its
        // single-character branch and skips, and the sixth field stores the empty text.
        otpInput2.setText("")
        otpInput3.setText("")
        otpInput4.setText("")
        otpInput5.setText("")
        otpInput6.setText("")
    }

    fun updateContinueButton() {
        // The flag here mirrors the submit-enabled value, so true gives the enabled teal style and
        // false the disabled colours.
        if (this.isLoading) {
            this.continueButton.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.authentication_teal_color
                )
            )
            this.continueButton.setTextColor(ContextCompat.getColor(this, R.color.white))
            this.continueButton.setEnabled(true)
        } else {
            this.continueButton.setEnabled(false)
            this.continueButton
                .setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.disabled_teal_button_background_color
                    )
                )
            this.continueButton.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.teal_button_disabled_text_color
                )
            )
        }
    }

    fun syncFocusedIndex() {
        // Checks the fields in order and takes the first that has focus; if none has focus,
        // focusedIndex keeps its previous value.
        if (otpInput1.hasFocus()) {
            focusedIndex = 0
        } else if (otpInput2.hasFocus()) {
            focusedIndex = 1
        } else if (otpInput3.hasFocus()) {
            focusedIndex = 2
        } else if (otpInput4.hasFocus()) {
            focusedIndex = 3
        } else if (otpInput5.hasFocus()) {
            focusedIndex = 4
        } else if (otpInput6.hasFocus()) {
            focusedIndex = 5
        }
    }
}
