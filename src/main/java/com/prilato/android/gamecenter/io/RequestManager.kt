/*
 * Keeps one app-wide Volley RequestQueue, built when RequestManager is first used, and builds
 * retail and push requests for it. On API 19 and below the queue tries an HTTP stack with a
 * TLSSocketFactory and falls back to a default HurlStack if that factory throws. Each factory
 * method wraps the caller's error listener in a proxy and then gives the proxy a reference back to
 * the request it serves. Requests are only sent once they are passed to addRequest or +=.
 */
package com.prilato.android.gamecenter.io

import android.os.Build
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.api.push.`object`.PushAPIError
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Token
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

object RequestManager {
    private val TAG = "RequestManager"
    private val queue: RequestQueue

    /**
     * Shared policy with a 15000 ms timeout per attempt, 0 retries and a backoff multiplier of 0.
     */
    val RETRY_POLICY: DefaultRetryPolicy

    private const val TIMEOUT_MS = 15000

    init {
        // The queue is built here once, so App.instance must already be set when RequestManager is
        // first touched.
        queue = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Force use of TLS v1.2 on API 19 and below
            val newStack: HurlStack = try {
                // A null first argument means no URL rewriting; only the socket factory changes.
                HurlStack(null, TLSSocketFactory())
            } catch (e: KeyManagementException) {
                e.printStackTrace()
                Log.d(TAG, "Could not create new stack for TLS v1.2")
                // If the TLS factory cannot be created, a plain HurlStack is used so the queue
                // still works.
                HurlStack()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                Log.d(TAG, "Could not create new stack for TLS v1.2")
                HurlStack()
            }

            Volley.newRequestQueue(App.instance, newStack)
        } else {
            Volley.newRequestQueue(App.instance)
        }

        // No retries and no backoff
        RETRY_POLICY = DefaultRetryPolicy(TIMEOUT_MS, 0, 0f)
    }

    /**
     * Kotlin resolves RetailRequest and PushRequest to the more specific overloads below, but
     * every overload adds to the same queue.
     */
    fun <T> addRequest(request: Request<T>) {
        queue.add(request)
    }

    /**
     * Lets callers write RequestManager += request.
     */
    operator fun <T> plusAssign(request: Request<T>) {
        addRequest(request)
    }

    fun interface OnAPIErrorListener {
        fun onError(error: APIError?)
    }

    fun interface OnPushAPIErrorListener {
        fun onError(error: PushAPIError?)
    }

    /**
     * Stands between Volley and the caller's OnAPIErrorListener so ErrorHandler can act on the
     * failed request first.
     */
    class RetailErrorListenerProxy(val apiErrorListener: OnAPIErrorListener?) : Response.ErrorListener {
        var request: RetailRequest<*, *>? = null

        override fun onErrorResponse(error: VolleyError) {

            // The caller's listener gets the parsed APIError only when handleError returns false.
            // `request!!` throws if the back-link was never set, which createRequest sets before
            // returning.
            if (!ErrorHandler.handleError(request!!, error) && apiErrorListener != null) {
                apiErrorListener.onError(RetailRequest.parseError(error))
            }
        }
    }

    /**
     * Unlike the retail proxy, push errors skip ErrorHandler and go straight to the listener, if
     * there is one.
     */
    private class PushErrorListenerProxy(var apiErrorListener: OnPushAPIErrorListener?) : Response.ErrorListener {
        var request: PushRequest<*, *>? = null

        override fun onErrorResponse(error: VolleyError) {
            // Copying the var into a local lets the null check hold for the call below.
            val listener = apiErrorListener
            if (listener != null) {
                listener.onError(PushRequest.parseError(error))
            }
        }
    }

    fun <Q, S> addRequest(request: RetailRequest<Q, S>) {
        queue.add(request)
    }

    fun <Q, S> addRequest(request: PushRequest<Q, S>) {
        queue.add(request)
    }

    fun <S> createRequest(token: Token?,
                          path: String,
                          resultType: Class<out S>,
                          listener: Response.Listener<S>?,
                          errorListener: OnAPIErrorListener?): RetailRequest<Void, S> {
        // The proxy must exist before the request, which takes it in its constructor, so the
        // back-link is filled in afterwards.
        val proxy = RetailErrorListenerProxy(errorListener)
        // GET requests carry no body, hence Void as the body type.
        val request = RetailRequest<Void, S>(token, path, Request.Method.GET, resultType, listener, proxy)
        // Set before returning, so that by the time the request is queued an error callback finds
        // its request.
        proxy.request = request
        return request
    }

    fun <Q, S> createRequest(
            token: Token?,
            path: String,
            resultType: Class<out S>,
            obj: Q?,
            listener: Response.Listener<S>?,
            errorListener: OnAPIErrorListener?): RetailRequest<Q, S> {

        val proxy = RetailErrorListenerProxy(errorListener)
        // This overload is always a POST, even when obj is null.
        val request = RetailRequest<Q, S>(token, path, Request.Method.POST, resultType, listener, proxy)
        // The body is set after construction and only read when Volley sends the request.
        request.body = obj
        proxy.request = request
        return request
    }

    fun <Q, S> createPushRequest(
            token: Token?,
            path: String,
            resultType: Class<out S>,
            obj: Q?,
            listener: Response.Listener<S>?,
            errorListener: OnPushAPIErrorListener?): PushRequest<Q, S> {

        // Same wiring as the retail POST, but with the push proxy and error type.
        val proxy = PushErrorListenerProxy(errorListener)
        val request = PushRequest<Q, S>(token, path, Request.Method.POST, resultType, listener, proxy)
        request.body = obj
        proxy.request = request
        return request
    }
}

/**
 * Builds a GET request (no body) whose result is parsed as [S]; chain addQueryArg on the result.
 */
inline fun <reified S> newRequest(token: Token?,
                                  endpoint: String,
                                  noinline listener: (S?) -> Unit,
                                  noinline errorListener: (APIError?) -> Unit): RetailRequest<Void, S> =
        RequestManager.createRequest(token, endpoint, S::class.java, onSuccess(listener), onError(errorListener))

/**
 * Builds a POST request with [body] (a null body is still a POST) whose result is parsed as [S].
 */
inline fun <reified S> newRequest(token: Token?,
                                  endpoint: String,
                                  body: Any?,
                                  noinline listener: (S?) -> Unit,
                                  noinline errorListener: (APIError?) -> Unit): RetailRequest<Any, S> =
        RequestManager.createRequest(token, endpoint, S::class.java, body, onSuccess(listener), onError(errorListener))

/**
 * Builds a push API request (always a POST) whose result is parsed as [S].
 */
inline fun <reified S> newPushRequest(token: Token?,
                                      apiPath: String,
                                      content: Any?,
                                      noinline onSuccess: (S?) -> Unit,
                                      noinline onError: (PushAPIError?) -> Unit): PushRequest<Any, S> =
        RequestManager.createPushRequest(token, apiPath, S::class.java, content,
                Response.Listener { onSuccess(it) }, RequestManager.OnPushAPIErrorListener(onError))

/** Wraps a lambda as the Volley success listener that createRequest takes. */
fun <T> onSuccess(block: (T?) -> Unit): Response.Listener<T> = Response.Listener { block(it) }

/** Wraps a lambda as the [RequestManager.OnAPIErrorListener] that createRequest takes. */
fun onError(block: (APIError?) -> Unit): RequestManager.OnAPIErrorListener = RequestManager.OnAPIErrorListener(block)
