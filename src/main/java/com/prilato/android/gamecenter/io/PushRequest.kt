/*
 * Sends JSON requests to the push API through Volley and hands back typed results. The URL is
 * built once from the path and query args, then cached. Headers carry the user agent, an optional
 * auth token and a timestamp. The raw response is decoded to a string in parseNetworkResponse and
 * only turned into resultType in deliverResponse, just before the listener sees it. parseError
 * separately turns a failed response's body into a PushAPIError.
 */
package com.prilato.android.gamecenter.io

import android.net.Uri
import android.util.Log
import android.util.Pair
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.push.`object`.PushAPIError
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.utility.DateTime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap

/**
 * Q is the body type and S the result type. The superclass gets a null URL because getUrl supplies
 * it.
 */
class PushRequest<Q, out S>(
  private val token: Token?,
  private val path: String,
  method: Int,
  private val resultType: Class<out S>,
  private val listener: Response.Listener<S>?,
  errorListener: Response.ErrorListener) : Request<String>(method, null, errorListener) {

  /**
   * Cache filled by the first uri() call, so later changes to path or args are not reflected.
   */
  private var uri: String? = null
  private val args = ArrayList<Pair<String, Any?>>()

  init {
    setRetryPolicy(RequestManager.RETRY_POLICY)
  }

  private fun addHeaders(headers: MutableMap<String, String>) {
    headers.put("X-Timestamp", System.currentTimeMillis().toString());
  }

  private fun uri(): String? {
    if (uri == null) {
      val path = if (path.startsWith("/")) { path.substring(1) } else { path }
      val uriBuilder = Uri.Builder()
      uriBuilder.scheme("https").encodedAuthority(Config.pushAPIHost).appendEncodedPath(if (!path.endsWith("/")) "$path/" else path)
      // A null arg value is sent as an empty query value, e.g. "key=".
      args.forEach { uriBuilder.appendQueryParameter(it.first, it.second?.toString() ?: "") }
      uri = uriBuilder.build().toString()
    }
    return uri
  }

  private fun userAgentString(): String {
    val packageManager = App.instance.packageManager
    val packageName = App.instance.packageName
    return "android; PrilaTo Android v${packageManager.getPackageInfo(packageName, 0)
      .versionName} ($packageName)"
  }

  @JvmField
  var body: Q? = null
  private var bodyBytes: ByteArray? = null
  // Serializes the body as JSON, or an empty object when no body is set.
  override fun getBody(): ByteArray? {
    bodyBytes?.let { return it }
    val json: String? = gson.toJson(body ?: emptyObject)
    if (Config.isConsoleLoggingEnabled) { Log.d(LOG_TAG, "body: $json") }
    // A null JSON string yields a null body.
    return json?.toByteArray(Charset.forName("utf-8"))
  }

  // getBody sends JSON even without a body ("{}"), so the type is always JSON.
  override fun getBodyContentType(): String = "application/json;charset=UTF-8"

  override fun getHeaders(): MutableMap<String, String> {
    // Extra headers go into a copy, leaving the superclass map untouched.
    return HashMap(super.getHeaders()).apply {
      put("User-Agent", userAgentString())
      // X-Auth is added only when both the token and its accessToken are non-null.
      token?.accessToken?.let { put("X-Auth", it) }
      addHeaders(this)
    }
  }

  override fun getUrl(): String? {
    return uri()
  }

  override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
    val responseString = try {
      // Uses the charset named in the response headers and falls back to the platform default if
      // it is unsupported.
      String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
    } catch (e: UnsupportedEncodingException) {
      String(response.data)
    }
    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response))
  }

  @Suppress("UNCHECKED_CAST")
  override fun deliverResponse(response: String) {
    if (Config.isConsoleLoggingEnabled) { Log.v(LOG_TAG, "deliverResponse (${url})") }
    if (Config.isConsoleLoggingEnabled) { Log.v(LOG_TAG, "content: $response") }
    // When resultType is Void, no parsing happens and the listener receives null.
    val result = if (resultType != Void::class.java) {
      gson.fromJson<S>(response, resultType)
    } else { null }
    listener?.onResponse(result as S)
  }

  companion object {
    private val LOG_TAG = PushRequest::class.java.simpleName
    /**
     * The DateTime adapter applies to request bodies, responses and error bodies alike.
     */
    private val gson: Gson = GsonBuilder()
      .registerTypeAdapter(DateTime::class.java, DateTime.GsonAdapter())
      .create()

    fun parseError(error: VolleyError?): PushAPIError? {
      // Returns null when there is no error, no network response or no data.
      val responseBody = error?.networkResponse?.data?.let { String(it, Charset.forName("UTF-8")) } ?: return null
      if (Config.isConsoleLoggingEnabled) { Log.d(LOG_TAG, "parsed Error: $responseBody") }
      return try {
        gson.fromJson(responseBody, PushAPIError::class.java)
      } catch (e: Exception) {
        // An unparseable error body still yields a PushAPIError, carrying the localized
        // unexpected-error message.
        PushAPIError(null, App.instance.getString(R.string.error_unexpected), 1, null)
      }
    }

    private val emptyObject = Any()
  }
}
