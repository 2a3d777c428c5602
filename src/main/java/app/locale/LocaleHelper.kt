/*
 * Stores the chosen language code in default shared preferences and applies it to the app's
 * resources and the JVM default locale. setLocale persists the code before it updates resources,
 * and the getters fall back to a default language only when nothing is stored.
 */
package app.locale

import android.content.Context
import android.preference.PreferenceManager
import java.util.Locale

object LocaleHelper {
    private const val selectedLanguageKey = "Locale.Helper.Selected.Language"

    /**
     * With nothing stored, this returns the language of the current default locale, which
     * setLocale itself changes.
     */
    fun getSavedLanguage(context: Context): String? =
        getSavedLanguageOrDefault(context, Locale.getDefault().language)

    private fun getSavedLanguageOrDefault(context: Context, defaultLanguage: String): String? =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString(selectedLanguageKey, defaultLanguage)

    fun applySavedLanguage(context: Context) {
        val saved = if (getSavedLanguage(context)!!.isEmpty()) {
            getSavedLanguageOrDefault(context, Locale.getDefault().language)
        } else {
            getSavedLanguage(context)
        }
        setLocale(context, saved)
    }

    fun applyLanguageWithDefault(context: Context, defaultLanguage: String) {
        setLocale(context, getSavedLanguageOrDefault(context, defaultLanguage))
    }

    /**
     * apply writes asynchronously, so the stored value is visible in memory at once but reaches
     * disk later.
     */
    private fun persistLanguage(context: Context, language: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(selectedLanguageKey, language)
        editor.apply()
    }

    fun setLocale(context: Context, language: String?) {
        persistLanguage(context, language)
        updateResourcesLocale(context, language)
    }

    private fun updateResourcesLocale(context: Context, language: String?) {
        // The language must be non-null here. The locale is set both as the JVM default and on the
        // resources configuration, so later lookups through this context use it.
        val locale = Locale(language!!)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
