package pelmelix.android.sdk.SharedModels.ConfigModels

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Each environment has a v1 and a v2 base URL. The system property pelmelix.api.baseUrl, when set
 * (e.g. "http://127.0.0.1:8080"), replaces scheme, host and port of both and keeps their paths; [local]
 * does the same for every other host the app fetches from.
 */
enum class HopperAPIEnvironment(private val v1BaseUrl: String, private val v2BaseUrl: String) {
    Production("https://api.trading-app.example/v1", "https://api.trading-app.example/v2");

    fun baseUrl(v2: Boolean): String = local(if (v2) v2BaseUrl else v1BaseUrl)

    companion object {
        const val BASE_URL_PROPERTY = "pelmelix.api.baseUrl"

        fun local(url: String): String {
            val override = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotEmpty() }?.toHttpUrl() ?: return url
            return url.toHttpUrl().newBuilder().scheme(override.scheme).host(override.host).port(override.port).build().toString()
        }

        /** A client whose requests go to [local]; the image loaders fetch through it. */
        val localClient: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().url(local(chain.request().url.toString())).build())
            }.build()
        }
    }
}
