/*
 * Shows a fixed list of twelve languages in a ListView and saves the one the user taps to app
 * preferences. The display names built in onCreate and languageCodes are matched by index, so a
 * tapped position picks both the name and the code. The ListView is handed to SharedListView
 * before the adapter is attached. Each tap updates the FlaggedText flags so only one row stays
 * enabled, then passes the list back to the adapter.
 */
package com.mellavel.screens.main_tab.more.app_settings.languages

import android.os.Bundle
import android.widget.ListView
import app.listview.SharedListView
import app.state.FlaggedText
import app.ui.languages.LanguagesAdapter
import com.mellavel.BaseActivity
import com.mellavel.R

public class LanguagesActivity : BaseActivity() {
    /**
     * Starts at -1 (nothing marked) every time the activity is created.
     */
    var selectedPosition : Int = -1
    /**
     * Must stay in the same order as the names added in onCreate; a mismatch pairs the wrong code
     * with a name or indexes past the end.
     */
    private val languageCodes = listOf("bn", "nl", "en", "fr", "de", "hi", "ja", "ko", "zh", "fa", "pt", "ru")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_menu_user_language_selection_layout)
        var listView = findViewById<ListView>(R.id.languagesListView)
        SharedListView.listView = listView
    
        val languages = ArrayList<FlaggedText>()
        languages.add(FlaggedText(false, "Bengaals"))
        languages.add(FlaggedText(false, "Dutch"))
        languages.add(FlaggedText(false, "English"))
        languages.add(FlaggedText(false, "French"))
        languages.add(FlaggedText(false, "German"))
        languages.add(FlaggedText(false, "Hindi"))
        languages.add(FlaggedText(false, "Japanese"))
        languages.add(FlaggedText(false, "Korean"))
        languages.add(FlaggedText(false, "Mandarin"))
        languages.add(FlaggedText(false, "Perzisch/Farsi"))
        languages.add(FlaggedText(false, "Portuguese"))
        languages.add(FlaggedText(false, "Russian"))
    
        var adapter: LanguagesAdapter = LanguagesAdapter(this, languages)
    
        SharedListView.listView.adapter = adapter
    
        // Single selection: mark the tapped language and clear the previous one
        SharedListView.listView.setOnItemClickListener { _, _, position, _ ->
            languages[position].isEnabled = true
            // The first tap skips clearing because the position is -1. Example: with 2 (English)
            // selected, tapping 5 clears English and enables Hindi. Tapping the same row again
            // leaves it enabled.
            if (selectedPosition > -1 && selectedPosition != position) languages[selectedPosition].isEnabled = false
    
            selectedPosition = position
            adapter.updateLanguages(languages)
            // The name and code go into one editor, so apply() writes both together.
            getAppPreferences().edit().putString("selectedLanguageName", languages[position].text)
                .putString("selectedLanguageCode", languageCodes[position]).apply()
        }
    }
}
