/*
 * Collects a username, a country and a country of origin during onboarding, and keeps them in the
 * shared TradingBotConfig singleton rather than in the fragment. When the view is created it binds
 * the views and attaches a watcher that copies the typed name into config.apiKey. It then fetches
 * the user's profile to fill any config values that are still empty, falling back to an IP-based
 * country lookup. Each resume reloads the text fields from config. The next button is enabled only
 * while all three config values are non-empty, and pressing it pushes the profile to the server
 * and hands control to the listener.
 */
package onboarding2

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.general_information.select_country.screen.OnboardingSelectCountryScreen
import com.google.android.material.card.MaterialCardView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.PelmelixUser
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

/**
 * The optional listener passed here receives onNext when the user leaves this step; it can also be
 * set or replaced later through setListener.
 */
class OnboardingGeneralInfoFragment(newOnboardingListener: OnboardingListener? = null): Fragment() {
    lateinit var rootView: View
    lateinit var userNameText: EditText
    lateinit var countryText: TextView
    lateinit var nextButton: Button
    lateinit var countryButton: MaterialCardView
    lateinit var countryOfOriginText: TextView
    lateinit var countryOfOriginButton: MaterialCardView
    private var onboardingListener: OnboardingListener? = newOnboardingListener
    /**
     * Holds the watcher currently attached to userNameText so addUserNameWatcher can detach it
     * before attaching a new one; without it each resume would stack another watcher on the same
     * field.
     */
    private var userNameWatcher: TextWatcher? = null

    /**
     * Returns the fragment itself so the call can be chained right after construction.
     */
    fun setListener(listener: OnboardingListener): OnboardingGeneralInfoFragment {
        this.onboardingListener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The views are looked up here, and onViewCreated relies on these lateinit fields already
        // being set when it attaches its click listeners.
        rootView = inflater.inflate(R.layout.onboarding_general_information_fragment, container, false)
        
        // Find views
        userNameText = rootView.findViewById(R.id.generalInformationScreenUserNameEditText)
        countryText = rootView.findViewById(R.id.generalInformationScreenCountryText)
        nextButton = rootView.findViewById(R.id.generalInformationScreenNextButton)
        countryButton = rootView.findViewById(R.id.generalInformationScreenCountryButton)
        countryOfOriginText = rootView.findViewById(R.id.generalInformationScreenCountryOfOriginText)
        countryOfOriginButton = rootView.findViewById(R.id.generalInformationScreenCountryOfOriginButton)
        
        // Add text watcher after UI is initialized
        addUserNameWatcher()
        
        // Set the next button state from the saved values
        updateNextButtonState()
        
        // Fetch user profile to set name and countries
        fetchUserProfile()

        return rootView
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.getInstance().trackScreen("GeneralInformation")
        // Refresh UI state when returning to this screen
        userNameText = rootView.findViewById(R.id.generalInformationScreenUserNameEditText)
        countryText = rootView.findViewById(R.id.generalInformationScreenCountryText)
        nextButton = rootView.findViewById(R.id.generalInformationScreenNextButton)
        countryButton = rootView.findViewById(R.id.generalInformationScreenCountryButton)
        countryOfOriginText = rootView.findViewById(R.id.generalInformationScreenCountryOfOriginText)
        countryOfOriginButton = rootView.findViewById(R.id.generalInformationScreenCountryOfOriginButton)
        
        addUserNameWatcher()
        
        updateNextButtonState()
        
        // Refresh displayed values from config
        val config = TradingBotConfig.getInstance()
        val apiKey = config.apiKey ?: ""
        val apiSecret = config.apiSecret ?: ""
        val subAccount = config.subAccount ?: ""
        
        if (apiSecret.isNotEmpty()) {
            countryText.text = config.apiSecret ?: ""
        } else {
            countryText.text = ""
        }
        
        if (subAccount.isNotEmpty()) {
            countryOfOriginText.text = config.subAccount ?: ""
        } else {
            countryOfOriginText.text = ""
        }
        
        // Show the saved username
        userNameText.setText(apiKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        countryButton.setOnClickListener{
            openCountryPicker(it);
        }

        nextButton.setOnClickListener {
            nextOnClickListener(it)
        }

        countryButton.setOnClickListener {
            onCountryClicked(it)
        }

        countryOfOriginButton.setOnClickListener {
            onCountryOfOriginClicked(it)
        }
    }

    fun addUserNameWatcher() {
        userNameWatcher?.let { userNameText.removeTextChangedListener(it) }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not needed
            }

            // Every change, including programmatic setText, stores the whole current text as
            // apiKey, so an emptied field stores "" and disables the next button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    // Update config with new username
                    val newText = s.toString()
                    TradingBotConfig.getInstance().apiKey = newText
                    
                    // Only update UI if fragment is still attached
                    if (isAdded) {
                        // Update next button state
                        updateNextButtonState()
                    }
                } catch (e: Exception) {
                    // Failures are only logged; the text stays in the field even if config was not
                    // updated.
                    Log.e("OnboardingGeneralInfo", "Error updating text: ${e.message}")
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Not needed
            }
        }
        userNameWatcher = watcher
        userNameText.addTextChangedListener(watcher)
    }
    /**
     * Null config values count as empty. For example, apiKey "Ana", apiSecret "France" and
     * subAccount "" leave the button disabled with the disabled tint; once subAccount gets a
     * value, the next call enables it with the teal tint.
     */
    fun updateNextButtonState() {
        // Only update button if the fragment is attached
        if (!isAdded) return
        
        val config = TradingBotConfig.getInstance()
        val userName = config.apiKey ?: ""
        val country = config.apiSecret ?: ""
        val dateOfBirth = config.subAccount ?: ""
        if (userName.isEmpty() || country.isEmpty() || dateOfBirth.isEmpty()) {
            // Without a context, neither the tint nor the enabled state is changed, so the button
            // keeps its previous state.
            val appContext = context ?: return
            nextButton.backgroundTintList = ContextCompat.getColorStateList(
                appContext, R.color.disabled_teal_button_background_color)
            nextButton.isEnabled = false
        } else {
            val appContext = context ?: return
            nextButton.backgroundTintList = ContextCompat.getColorStateList(
                appContext, R.color.authentication_teal_color)
            nextButton.isEnabled = true
        }
    }

    fun fetchUserProfile() {
        // The profile request starts on an IO coroutine. Every view or config write in its
        // callback is posted to Main, while the isAdded checks run wherever the callback itself
        // runs.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile { user, error ->
                if (error != null) {
                    // On a profile error nothing is filled and no IP lookup is made; the error is
                    // only logged and recorded in Crashlytics.
                    Log.e("OnboardingGeneralInfo", "Error fetching user profile: ${error.errMessage}")
                    FirebaseCrashlytics.getInstance().log("GetAndSelect Error: ${error.errMessage}")
                } else {
                    // Set country if available
                    if (user?.country != null && user?.country?.isNotEmpty()!!) {
                        // The country's display name goes to apiSecret and its raw code to
                        // apiPassphrase; this is skipped when apiSecret already holds a value, so
                        // a country already in config is kept.
                        if (isAdded && TradingBotConfig.getInstance().apiSecret.isNullOrEmpty()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                val displayName = lookupCountryName(user?.country ?: "")
                                TradingBotConfig.getInstance().apiSecret = displayName
                                TradingBotConfig.getInstance().apiPassphrase = user?.country
                                countryText.text = displayName
                            }
                        }
                    }
                    
                    // Set country of origin (nationality)
                    if (user?.countryNationality != null && user?.countryNationality?.isNotEmpty()!!) {
                        // Same pattern for nationality: the display name goes into subAccount and
                        // the raw code into accountId, skipped when subAccount is already set.
                        if (isAdded && TradingBotConfig.getInstance().subAccount.isNullOrEmpty()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                val nationalityName = lookupCountryName(user?.countryNationality ?: "")
                                TradingBotConfig.getInstance().subAccount = nationalityName
                                TradingBotConfig.getInstance().accountId = user?.countryNationality
                                countryOfOriginText.text = nationalityName
                            }
                        }
                    }

                    // Set name if available
                    if (user?.name != null && isAdded) {
                        // The name is only written when apiKey is empty, so a name already typed
                        // or saved takes precedence over the server value.
                        if (TradingBotConfig.getInstance().apiKey.isNullOrEmpty()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                userNameText.setText(user?.name ?: "empty")
                                TradingBotConfig.getInstance().apiKey = user?.name ?: ""
                            }
                        }
                    }

                    // Save auto-sync flag from trial user status
                    if (user?.isTrialUser != null && isAdded) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // autoSync becomes true only for the exact string "1"; any other
                            // non-null value, such as "0" or "true", sets it false.
                            // nextOnClickListener later reads it to decide on the trial analytics
                            // event.
                            TradingBotConfig.getInstance().autoSync = user?.isTrialUser == "1"
                        }
                    }

                    // If country or nationality is empty, try to get it from IP
                    if (user?.country.isNullOrEmpty() || user?.countryNationality.isNullOrEmpty()) {
                        // Only fetch IP country if fragment is still attached
                        if (isAdded) {
                            // The IP lookup runs when either profile country is missing, on its
                            // own IO coroutine, independent of the Main coroutines launched above.
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    val url = URL(HopperAPIEnvironment.local("https://www.tradebot.example/hooks/ip_country.php"))
                                    val conn = url.openConnection() as HttpURLConnection
                                    val builder = StringBuilder()
                                    try {
                                        conn.requestMethod = "GET"

                                        // The whole response body is read line by line and joined
                                        // without newlines before parsing; the connection is
                                        // disconnected in finally even when reading throws.
                                        BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                                            var line: String?
                                            while (reader.readLine().also { line = it } != null) {
                                                builder.append(line)
                                            }
                                        }
                                    } finally {
                                        conn.disconnect()
                                    }

                                    val json = JSONObject(builder.toString())
                                    // getString throws when the "country" key is absent, which
                                    // lands in the outer catch, so nothing is updated or sent.
                                    val rawCode = json.getString("country")

                                    // Only update UI if fragment is still attached
                                    if (isAdded) {
                                        // Map country code to name if available
                                        CoroutineScope(Dispatchers.Main).launch {
                                            // One IP code can fill both empty slots: a response
                                            // {"country":"de"} with both profile values missing
                                            // puts the looked-up name into apiSecret and
                                            // subAccount, and "de" into apiPassphrase and
                                            // accountId.
                                            val displayName = lookupCountryName(rawCode)
                                            // These checks look at the profile returned by the
                                            // server and at the config, so an IP result never
                                            // replaces a country already in the config.
                                            if (user?.country.isNullOrEmpty() && TradingBotConfig.getInstance().apiSecret.isNullOrEmpty()) {
                                                TradingBotConfig.getInstance().apiSecret = displayName
                                                TradingBotConfig.getInstance().apiPassphrase = rawCode
                                                countryText.text = displayName
                                            }
                                            
                                            if (user?.countryNationality.isNullOrEmpty() && TradingBotConfig.getInstance().subAccount.isNullOrEmpty()) {
                                                TradingBotConfig.getInstance().subAccount = displayName
                                                TradingBotConfig.getInstance().accountId = rawCode
                                                countryOfOriginText.text = displayName
                                            }
                                            // The button is rechecked here because these writes go
                                            // straight to config and the views, bypassing the name
                                            // watcher.
                                            updateNextButtonState()
                                            // The current name and both country codes held in
                                            // config are then sent to the server; a failure is
                                            // only logged and recorded.
                                            CoroutineScope(Dispatchers.IO).launch {
                                                PelmelixUser.updateUserProfile(
                                                    TradingBotConfig.getInstance().apiKey,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    TradingBotConfig.getInstance().apiPassphrase,
                                                    TradingBotConfig.getInstance().accountId,
                                                    null,
                                                    null,
                                                    null
                                                ) { user, error ->
                                                    if (error != null) {
                                                        Log.e("OnboardingGeneralInfo", "Error updating user profile: ${error.errMessage}")
                                                        FirebaseCrashlytics.getInstance().log("UpdateUserProfile Error: ${error.errMessage}")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e("OnboardingGeneralInfo", "Error fetching IP country: ${e.message}")
                                    FirebaseCrashlytics.getInstance().log("GetIPCountry Error: ${e.message}")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads and parses assets/countries.json on each call, expecting
     * {"countries":[{"code":...,"name":...}]}, and returns the name of the first entry whose code
     * matches ignoring case, so "fr" finds an entry coded "FR". It returns the code itself when
     * there is no context, no match, or any read or parse failure. The callers here run it on the
     * Main dispatcher.
     */
    private fun lookupCountryName(code: String): String {
        return try {
            val jsonString = context?.assets?.open("countries.json")?.bufferedReader()?.use { it.readText() }
                ?: return code

            val countriesArray = JSONObject(jsonString).getJSONArray("countries")
            for (i in 0 until countriesArray.length()) {
                val country = countriesArray.getJSONObject(i)
                if (country.getString("code").equals(code, ignoreCase = true)) {
                    return country.getString("name")
                }
            }
            code // fallback if not found
        } catch (e: Exception) {
            Log.e("OnboardingGeneralInfo", "Error reading countries.json: ${e.message}")
            code
        }
    }

    private fun onCountryClicked(view: View) {
        val intent = Intent(activity, OnboardingSelectCountryScreen::class.java)
        // The two picker launches differ only in this extra: false for the country field, true for
        // the country of origin field.
        intent.putExtra("is_country_of_origin", false)
        startActivity(intent)
    }

    private fun onCountryOfOriginClicked(view: View) {
        val intent = Intent(activity, OnboardingSelectCountryScreen::class.java)
        intent.putExtra("is_country_of_origin", true)
        startActivity(intent)
    }

    /**
     * Sends the name and the two country codes held in config, leaving the other profile fields
     * null. The loader is dismissed on Main when the callback arrives, whether or not it reported
     * an error. requireContext throws if the fragment has no context.
     */
    fun pushProfileUpdate(){
        // show progress bar
        LoaderManager.getInstance().showLoader(context ?: requireContext())
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.updateUserProfile(TradingBotConfig.getInstance().apiKey, null, null, null, null, TradingBotConfig.getInstance().apiPassphrase, TradingBotConfig.getInstance().accountId, null, null, null) { user, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }
    
    /**
     * onNext is called right after the update is launched, not after it completes, so the next
     * step can appear while the loader is still showing. The trial-only analytics event depends on
     * the autoSync value set during the profile fetch.
     */
    private fun nextOnClickListener(view: View) {
        if (isAdded) {
            pushProfileUpdate()

            // Analytics
            if (TradingBotConfig.getInstance().autoSync) {
                AnalyticsTracker.getInstance().logEvent(
                    "trial_user_general_information_finished", mapOf(
                        "mobilePlatform" to "android"
                    )
                )
            }

            onboardingListener?.onNext()
        }
    }


    /**
     * Opens the picker without the is_country_of_origin extra, and only while the fragment is
     * attached.
     */
    private fun openCountryPicker(view: View?){
        if (isAdded) {
            val intent = Intent(context ?: requireContext(), OnboardingSelectCountryScreen::class.java)
            startActivity(intent)
        }
    }
}
