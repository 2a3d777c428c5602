// Stand-in for the Lokalise SDK (LokaliseFallbackStrategy): the fallback the app configures.
package com.lokalise.sdk

enum class LokaliseFallbackStrategy { DEFAULT }
