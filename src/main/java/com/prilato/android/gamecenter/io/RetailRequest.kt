/*
 * Sends a request to the retail API through Volley and turns the reply into a typed object. getUrl
 * builds the URL from the configured host, the path and, for GET only, the query args. getBody
 * serializes the body with the shared Gson. getHeaders adds client, device and session identifiers
 * and, when a token is set, an Authorization header. parseNetworkResponse decodes the raw bytes to
 * text, and deliverResponse parses that text into resultType and passes it to the listener.
 * parseError turns a failed response body into an APIError.
 */
package com.prilato.android.gamecenter.io

import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.ProductContentMediaItem
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.utility.DateTime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID

/**
 * Q is the body type and S is the result type. The request itself is typed as String, so the
 * decoded text reaches deliverResponse before it is converted into S.
 */
open class RetailRequest<Q, S>(
        var token: Token?,
        private val path: String,
        method: Int,
        private val resultType: Class<out S>,
        private val listener: Response.Listener<S>?,
        errorListener: Response.ErrorListener) : Request<String>(method, null, errorListener) { // null URL, we will override

    companion object {
        private val LOG_TAG = RetailRequest::class.java.simpleName

        /**
         * The same Gson instance serializes request bodies and parses both responses and errors,
         * so the DateTime and ProductContentMediaItem adapters apply in every direction.
         */
        val gson: Gson = GsonBuilder()
                .registerTypeAdapter(DateTime::class.java, DateTime.GsonAdapter())
                .registerTypeAdapter(ProductContentMediaItem::class.java, ProductContentMediaItem.GsonAdapter())
                .create()

        /**
         * Returns null when there is no error or no response data. When the body is not valid
         * JSON, it returns an APIError carrying only the generic unexpected-error message. Without
         * a status code, httpCode is set to 0.
         */
        fun parseError(e: VolleyError?): APIError? {
            if (e != null) {
                val data = e.networkResponse?.data
                if (data != null) {
                    val jsonString: String = String(data, Charset.forName("UTF-8"))
                    if (Config.isConsoleLoggingEnabled)
                        Log.d(LOG_TAG, "parsed Error: $jsonString")
                    try {
                        val error = gson.fromJson(jsonString, APIError::class.java)
                        error.httpCode = e.networkResponse?.statusCode ?: 0
                        return error
                    } catch (e1: Exception) { // json parsing failed
                        val errorMsg = App.instance.getString(R.string.error_unexpected)
                        return APIError(errorMsg)
                    }
                }
            }
            return null
        }
    }

    @PublishedApi internal var body: Q? = null

    /** The request body, if it is a [T]. */
    inline fun <reified T> bodyAs(): T? = body as? T

    init {
        retryPolicy = RequestManager.RETRY_POLICY
    }

    /**
     * Holds key/value pairs in the order they were added and keeps duplicate keys. getUrl uses
     * them only for GET requests.
     */
    protected val args: ArrayList<Pair<String, Any?>> = ArrayList()

    /**
     * Reuses the stored session id until its age reaches the timeout, then saves a new UUID
     * together with the current time. For example, with an id created at 1000 ms and a timeout T,
     * a call at 1000+T gets a fresh id.
     */
    private fun gfatSessionId(): String? {
        val prefs = Preferences.sharedPrefs
        val now = System.currentTimeMillis()
        var gfatSessionId = prefs.getString("GFATSessionId", null)
        val gfatCreatedMillis = prefs.getLong("gfatCreatedMillis", 0)
        val gfatSessionAge = now - gfatCreatedMillis
        if (gfatSessionId == null || gfatSessionAge >= Config.TIMEOUT_SESSION_ID_MILLIS) { // expire in 30 minutes
            gfatSessionId = UUID.randomUUID().toString()
            prefs.edit {
                putString("GFATSessionId", gfatSessionId)
                putLong("gfatCreatedMillis", now)
            }
        }
        return gfatSessionId
    }

    /**
     * Generates a visitor id once and persists it, so every later request sends the same device
     * id.
     */
    private fun gfatVisitorId(): String? {
        val prefs = Preferences.sharedPrefs
        var gfatVisitorId = prefs.getString("GFATVisitorId", null)
        if (gfatVisitorId == null) {
            gfatVisitorId = UUID.randomUUID().toString()
            prefs.edit {
                putString("GFATVisitorId", gfatVisitorId)
            }
        }
        return gfatVisitorId
    }

    /**
     * Builds the value from the installed version name and the package name. Any failure, such as
     * the package lookup throwing, is rethrown.
     */
    private fun userAgentString(): String {
        try {
            val pm = App.instance.packageManager
            val packageName = App.instance.packageName
            return "PrilaTo Android v${pm.getPackageInfo(packageName, 0).versionName} ($packageName)"
        } catch (e: Throwable) {
            throw e
        }
    }

    fun addQueryArg(key: String, value: Any?): RetailRequest<Q, S> {
        args.add(key to value)
        return this
    }

    /**
     * Splits on the first '=' only. "a=b=c" adds key "a" with value "b=c". "abc" adds nothing and
     * returns false.
     */
    fun addQueryArgs(delimitedString: String): Boolean {
        val args = delimitedString.split('=', limit = 2)
        if (args.size != 2) {
            return false
        }

        addQueryArg(args[0], args[1])

        return true
    }

    @Throws(AuthFailureError::class)
    override fun getBody(): ByteArray? {
        val body = this.body
        if (body != null) {
            val responseString = gson.toJson(body)
            if (responseString != null) {
                if (Config.isConsoleLoggingEnabled) {
                    Log.d(LOG_TAG, "$url: $responseString")
                }
                return responseString.toByteArray(Charset.forName("utf-8"))
            }
        }
        return null
    }

    override fun getBodyContentType(): String {
        return if (body != null)
            "application/json;charset=UTF-8"
        else
            super.getBodyContentType()
    }

    override fun getHeaders(): MutableMap<String, String> {
        var headers = HashMap<String, String>(super.getHeaders())

        headers["User-Agent"] = userAgentString()
        headers["X-Source"] = Config.retailAPISource
        // Both helpers always return a value, because they generate and store one whenever none is
        // saved.
        headers["X-Device-Instance-Id"] = this.gfatVisitorId()!!
        headers["X-Session-Id"] = this.gfatSessionId()!!

        val t = token
        if (t != null) {
            // For example, token type "Bearer" with access token "x" produces "Bearer x".
            headers.put("Authorization", "${t.tokenType} ${t.accessToken}")
        }

        return headers
    }

    override fun getUrl(): String {

        val builder = Uri.Builder()
        builder.scheme("https")
        builder.encodedAuthority(Config.retailAPIHost)
        // Drops one leading slash, so "/items" and "items" produce the same path.
        builder.appendEncodedPath(if (path.startsWith("/")) path.substring(1) else path)

        if (method == Method.GET) {
            for (arg in args) {
                // A null value becomes an empty string, so a key "q" with a null value yields
                // "q=".
                builder.appendQueryParameter(arg.first, arg.second?.toString() ?: "")
            }
        }

        return builder.build().toString()
    }

    @Suppress("LocalVariableName")
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        var parsed: String
        try {
            // Decodes using the charset from the response headers. The cache entry below also
            // comes from those headers.
            parsed = String(response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
        } catch (e: UnsupportedEncodingException) {
            Log.w(LOG_TAG, "Error parsing response: ${e.message}")
            parsed = String(response.data)
        }

        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: String) {
        if (Config.isConsoleLoggingEnabled)
            Log.v(LOG_TAG, "<< $url\n\t$response")
        // When resultType is Void, parsing is skipped and the listener receives null.
        val responseObj = if (resultType != Void::class.java)
            gson.fromJson(response, resultType)
        else
            null

        listener?.onResponse(responseObj)
    }
}
