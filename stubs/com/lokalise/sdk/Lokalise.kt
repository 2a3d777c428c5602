// Stand-in for the Lokalise SDK: no translations are downloaded; the app's own string resources stay in use unchanged.
package com.lokalise.sdk

import android.content.Context
import android.util.Log

object Lokalise {
    private const val TAG = "Lokalise"
    private var preRelease = false

    fun init(
        context: Context,
        sdkToken: String,
        projectId: String,
        fallbackStrategy: LokaliseFallbackStrategy,
        supportedLocales: List<String>,
        excludedLocales: List<String>
    ) {
        Log.i(TAG, "project $projectId, fallback $fallbackStrategy; the bundled string resources are used")
    }

    fun setPreRelease(preRelease: Boolean) {
        this.preRelease = preRelease
    }

    fun updateTranslations() {
        Log.i(TAG, "no ${if (preRelease) "pre-release" else "release"} translations to fetch in this build")
    }
}
