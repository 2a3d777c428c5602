package pelmelix.android.sdk.SharedModels.ConfigModels

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Each environment has a v1 and a v2 base URL. The system property pelmelix.api.baseUrl, when set
 * (e.g. "http://127.0.0.1:8080"), replaces scheme, host and port of both and keeps their paths.
 */
enum class HopperAPIEnvironment(private val v1BaseUrl: String, private val v2BaseUrl: String) {
    Production("https://api.trading-app.example/v1", "https://api.trading-app.example/v2");

    fun baseUrl(v2: Boolean): String {
        val url = (if (v2) v2BaseUrl else v1BaseUrl).toHttpUrl()
        val override = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotEmpty() }?.toHttpUrl() ?: return url.toString()
        return url.newBuilder().scheme(override.scheme).host(override.host).port(override.port).build().toString()
    }

    companion object {
        const val BASE_URL_PROPERTY = "pelmelix.api.baseUrl"
    }
}
