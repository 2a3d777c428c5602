package unnamed

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

/**
 * One API call: method, path (on the v1 base URL, or the v2 one for paths set with
 * ignoreDifferentURL), query items, JSON body items and headers. T is the type the 2xx body is
 * read into.
 */
open class HopperAPIRequest<out T> {
    @set:JvmName("httpMethodValue")
    var httpMethod: HopperAPIHttpMethod = HopperAPIHttpMethod.GET

    @get:JvmName("needsAuthenticationValue")
    @set:JvmName("needsAuthenticationValue")
    var needsAuthentication: Boolean = true

    @get:JvmName("isV2ApiValue")
    var isV2Api: Boolean = false
        private set

    @get:JvmName("clientValue")
    val client: OkHttpClient
        get() = sharedClient

    private var urlPath = ""
    private val queryItems = ArrayList<Pair<String, String>>()
    private val bodyItems = LinkedHashMap<String, Any?>()
    private val headers = LinkedHashMap<String, String>()

    fun setHttpMethod(method: HopperAPIHttpMethod) {
        httpMethod = method
    }

    fun setNeedsAuthentication(needsAuthentication: Boolean) {
        this.needsAuthentication = needsAuthentication
    }

    fun getNeedsAuthentication(): Boolean = needsAuthentication

    fun isV2Api(): Boolean = isV2Api

    fun getClient(): OkHttpClient = client

    fun changeUrlPath(path: String, ignoreDifferentURL: Boolean = false) {
        urlPath = path
        isV2Api = ignoreDifferentURL
    }

    fun addQueryItem(name: String, value: String) {
        queryItems.add(name to value)
    }

    fun addBodyItem(key: String, value: Any?) {
        bodyItems[key] = value
    }

    fun addHeader(name: String, value: String) {
        headers[name] = value
    }

    fun addRequiredHeaders() {
        val config = HopperAPIConfigurationManager.shared.config
        if (config.httpHeaderKey.isNotEmpty()) addHeader(config.httpHeaderKey, config.httpHeaderValue)
        if (config.clientId.isNotEmpty()) addHeader("client-id", config.clientId)
    }

    fun addV2Headers() {
        addHeader("Auth-Type", "oauth")
    }

    open fun shouldHandleAuthenticationError(): Boolean = needsAuthentication

    /** Returns "" when the base URL and path make no valid URL. */
    fun createUrl(): String {
        val base = HopperAPIConfigurationManager.shared.config.environment.baseUrl(isV2Api)
        val url = (base + urlPath).toHttpUrlOrNull() ?: return ""
        return url.newBuilder().apply { queryItems.forEach { addQueryParameter(it.first, it.second) } }.build().toString()
    }

    /** The auth header always carries the session's current token, so a resend after a refresh uses the new one. */
    fun generateRequest(url: String): Request {
        val token = HopperAPISessionManager.shared.session?.accessToken
        if (needsAuthentication && token != null) {
            if (isV2Api) addHeader("Authorization", "Bearer $token") else addHeader("access-token", token)
        }
        val body = if (httpMethod == HopperAPIHttpMethod.GET) null else Gson().toJson(bodyItems).toRequestBody(JSON)
        return Request.Builder().url(url).headers(headers.toHeaders()).method(httpMethod.name, body).build()
    }

    fun handleError(onFail: (HopperAPIError) -> Unit, error: HopperError) {
        onFail(HopperAPIError(error.code, error.name, 0, null).apply { this.error = error })
    }

    fun sendDeviceUnauthorized() = deviceUnauthorized()

    companion object {
        const val UNAUTHORIZED_DEVICE_EVENT = "CH_UNAUTHORIZED_DEVICE"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private fun deviceUnauthorized() {
            val context = HopperAPIConfigurationManager.shared.config.context ?: return
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(UNAUTHORIZED_DEVICE_EVENT))
        }

        /** A 401 to the session's own token marks it expired; an HTTP 402 marks the device unauthorized. */
        private val sharedClient: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val session = HopperAPISessionManager.shared.session
            val token = session?.accessToken
            if (response.code == 401 && token != null && chain.request().headers.any { it.second == token || it.second == "Bearer $token" }) {
                session.expired = true
            }
            if (response.code == 402) deviceUnauthorized()
            response
        }.build()
    }
}
