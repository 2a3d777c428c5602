/*
 * Lets the user pick a country from the bundled countries.json asset, narrow the list by typing,
 * and save the choice. Each parse fills a full list and a filtered list. The filtered list backs
 * the RecyclerView adapter, is rebuilt on every search-bar edit, and is what a tapped position
 * indexes. A tap writes the country's name and code into one of two TradingBotConfig field pairs,
 * chosen by the launching intent's boolean extra, then may log an analytics event, sends a profile
 * update on a background coroutine and closes the screen. Views must be bound before loading,
 * because loading also builds the adapter on the recycler.
 */
package com.mellavel.screens.tutorial.onboarding.general_information.select_country.screen

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.onboarding8.CountryAdapter
import app.selectcountry.SelectCountryModel
import com.mellavel.BaseActivity
import com.mellavel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import recyclertouch.RecyclerTouchListener
import unnamed.PelmelixUser
import java.io.IOException

class OnboardingSelectCountryScreen : BaseActivity() {

    private lateinit var backButton: ConstraintLayout
    private lateinit var searchBar: EditText
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: CountryAdapter
    /**
     * Every parsed country, never narrowed; filterCountries always searches this list, so clearing
     * a query brings back all entries.
     */
    private var countriesArray = ArrayList<SelectCountryModel>()
    /**
     * Countries currently shown; it is handed to the adapter and indexed directly by the tapped
     * position in setupItemClickListener.
     */
    private var filteredCountries = ArrayList<SelectCountryModel>()

    /**
     * Read once in onCreate; it picks which TradingBotConfig fields, which analytics event and
     * which profile argument a tap changes.
     */
    private var isCountryOfOrigin: Boolean = false

    companion object {
        /**
         * Key for the boolean extra; when the caller omits it, the default false selects the
         * apiSecret/apiPassphrase branch.
         */
        const val EXTRA_IS_COUNTRY_OF_ORIGIN = "is_country_of_origin"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_select_country_screen_activity)

        isCountryOfOrigin = intent.getBooleanExtra(EXTRA_IS_COUNTRY_OF_ORIGIN, false)

        // Must run first: loadCountries ends in setupRecycler, which touches the lateinit recycler
        // assigned here and would throw if it were still unset.
        bindViews()
        loadCountries()
        setupSearchBar()

        // Clears and refills both lists from the asset again, after the adapter already holds
        // filteredCountries.
        parseCountries()

        bindBackButton()
        setupItemClickListener()
    }

    private fun bindBackButton() {
        backButton.setOnClickListener { onBackClicked(it) }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    fun setupSearchBar() {
        searchBar.addTextChangedListener(object : TextWatcher {
            // Filters on the full text after each edit rather than on the changed range, so
            // pasting or deleting several characters gives the same result as typing them.
            override fun afterTextChanged(s: Editable?) {
                filterCountries(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        adapter = CountryAdapter(this, filteredCountries)

        recycler.adapter = adapter
    }


    fun bindViews() {
        backButton = findViewById(R.id.onboardingSelectCountryBackButton)
        searchBar = findViewById(R.id.onboardingSelectCountrySearchBar)
        recycler = findViewById(R.id.onboardingSelectCountryRecyclerView)
    }

    fun filterCountries(query: String) {
        // Matching is a case-insensitive substring test: the query "AN" becomes "an" and keeps
        // "France", and an empty query keeps every country.
        val searchQuery = query.lowercase()
        filteredCountries.clear()
        for (country in countriesArray) {
            if (country.name.lowercase().contains(searchQuery)) {
                filteredCountries.add(country)
            }
        }
        // The adapter is lateinit and is set in setupRecycler, so text changes are only handled
        // safely after loadCountries has run.
        adapter.updateCountries(filteredCountries)
    }

    /**
     * Returns the whole asset decoded as UTF-8, or prints the stack trace and returns an empty
     * string when opening or reading throws IOException.
     */
    fun readCountriesJson(): String {
        try {
            val `is` = assets.open("countries.json")
            val buffer = ByteArray(`is`.available())
            `is`.read(buffer)
            `is`.close()
            return String(buffer, Charsets.UTF_8)

        } catch (ex: IOException) {
            ex.printStackTrace()
            return ""
        }
    }

    /**
     * A JSONException from the asset is only logged, and parseCountries and setupRecycler still
     * run afterwards, so the screen opens even when the file cannot be parsed.
     */
    fun loadCountries() {
        try {
            val json = readCountriesJson()
            val jsonObject = JSONObject(json)
            val countriesArray = jsonObject.getJSONArray("countries")

            for (i in 0 until countriesArray.length()) {
                val countryObject = countriesArray.getJSONObject(i)
                val countryNames = ArrayList<String?>()
                val countryImages = ArrayList<String?>()
                countryNames.add(countryObject.getString("name"))
                countryImages.add(countryObject.getString("image"))

            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Fills the lists before setupRecycler passes filteredCountries to the new adapter.
        parseCountries()
        setupRecycler()
    }

    fun setupItemClickListener() {
        recycler.addOnItemTouchListener(
            RecyclerTouchListener(
                this,
                recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // The position refers to the filtered list, so while a search is active it
                        // maps to the row the user actually sees.
                        val country = filteredCountries[position]
                        if (isCountryOfOrigin) {
                            // For a country of origin, the name goes into subAccount and the code
                            // into accountId.
                            TradingBotConfig.getInstance().subAccount = country.name
                            TradingBotConfig.getInstance().accountId = country.code
                            // The analytics event is sent only when autoSync is true; the config
                            // fields above are written either way.
                            if (TradingBotConfig.getInstance().autoSync) {
                                AnalyticsTracker.getInstance()
                                    .logEvent2(
                                        "trial_user_country_of_origin_selected",
                                        mapOf(
                                            "trial_selected_country" to country.name,
                                            "mobilePlatform" to "android"
                                        )
                                    )
                            }
                        } else {
                            // For the other selection, the name goes into apiSecret and the code
                            // into apiPassphrase.
                            TradingBotConfig.getInstance().apiSecret = country.name
                            TradingBotConfig.getInstance().apiPassphrase = country.code
                            if (TradingBotConfig.getInstance().autoSync) {
                                AnalyticsTracker.getInstance()
                                    .logEvent2(
                                        "trial_user_country_selected",
                                        mapOf(
                                            "trial_selected_country" to country.name,
                                            "mobilePlatform" to "android"
                                        )
                                    )
                            }
                        }

                        // The loader stays visible until the updateUserProfile callback runs; that
                        // callback ignores both of its arguments.
                        LoaderManager.getInstance().showLoader(this@OnboardingSelectCountryScreen)
                        // The newly selected code replaces only the field being edited; the other keeps its stored value
                        CoroutineScope(Dispatchers.IO).launch {
                            PelmelixUser.updateUserProfile(
                                TradingBotConfig.getInstance().apiKey ?: "",
                                null,
                                null,
                                null,
                                null,
                                if (!isCountryOfOrigin) country.code
                                else TradingBotConfig.getInstance().apiPassphrase,
                                if (isCountryOfOrigin) country.code
                                else TradingBotConfig.getInstance().accountId,
                                null,
                                null,
                                null
                            ) { _, _ ->
                                LoaderManager.getInstance()
                                    .dismissLoader()
                            }
                        }
                        // Runs right after the coroutine is launched, without waiting for it. That
                        // scope is not tied to the activity, so the request and the loader
                        // dismissal continue after the screen closes.
                        finish()
                    }

                    override fun onItemLongPress(view: View?, position: Int) {

                    }
                })
        )
    }

    /**
     * Each entry needs name, image and code through getString. If any is missing, the
     * JSONException ends the loop, and the entries added before it stay in both lists.
     */
    fun parseCountries() {
        countriesArray.clear()
        filteredCountries.clear()

        try {
            val json = readCountriesJson()
            val jsonObject = JSONObject(json)
            val countriesJsonArray = jsonObject.getJSONArray("countries")
            for (i in 0 until countriesJsonArray.length()) {
                val countryObject = countriesJsonArray.getJSONObject(i)
                val name = countryObject.getString("name")
                val image = countryObject.getString("image")
                val code = countryObject.getString("code")
                countriesArray.add(
                    SelectCountryModel(
                        name = name,
                        image = image,
                        code = code
                    )
                )
                // Adds a separate SelectCountryModel instance, so the two lists never share the
                // same objects.
                filteredCountries.add(
                    SelectCountryModel(
                        name = name,
                        image = image,
                        code = code
                    )
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
