package com.prilato.android.gamecenter.io

import android.util.Log
import android.util.LruCache
import com.android.volley.VolleyError
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Token
import java.util.concurrent.atomic.AtomicInteger

/*
 * Class responsible to cope with errors happening during requests.
 *
 */

object ErrorHandler {
    private val LOG_TAG = ErrorHandler::class.java.simpleName

    /**
     * Handlers are checked in registration order, and the first matching predicate wins.
     */
    private val handlers = ArrayList<FailedRequestHandler>()

    /**
     * Adding a sixth failure drops the least recently used one, and its id can then no longer be
     * retried or failed.
     */
    private val rqCache = LruCache<Int, FailedRequestImpl>(5) // Keeps up to 5 failed requests
    /**
     * Ids grow with each handled error, so an old id does not match a newer request.
     */
    private val idCounter = AtomicInteger()

    // <editor-fold desc="Handler interface">

    abstract class FailedRequestHandler(val predicate: (VolleyError, APIError?) -> Boolean) {
        abstract fun handle(frq: FailedRequest)
    }

    interface FailedRequest {
        val id: Int
        val request: RetailRequest<*, *>
        val apiError: APIError?
    }

    private class FailedRequestImpl(override val id: Int,
                                    override val request: RetailRequest<*, *>,
                                    override val apiError: APIError?): FailedRequest {
        /**
         * The token is replaced only when a different one is given. The same request object is
         * then queued again.
         */
        fun retry(token: Token? = request.token) {
            if (token != request.token) {
                request.token = token
            }

            RequestManager += request
        }

        /**
         * The error reaches a listener only when the error listener is a RetailErrorListenerProxy.
         * Otherwise nothing is reported.
         */
        fun fail() {
            (request.errorListener as? RequestManager.RetailErrorListenerProxy)
                    ?.apiErrorListener?.onError(apiError)
        }
    }

    // </editor-fold>

    // <editor-fold desc="Subscription handling">

    operator fun plusAssign(handler: FailedRequestHandler) {
        handlers += handler
    }

    // </editor-fold>

    // <editor-fold desc="Event handling">

    // Handle given error. Return true if handled, false if not.
    fun handleError(request: RetailRequest<*, *>, error: VolleyError): Boolean {
        val apiError = RetailRequest.parseError(error)

        // Iterate through subscribed handlers searching for the first one which predicate returns
        // true for this error and do handling. Stop handling after first match.

        handlers.firstOrNull { it.predicate(error, apiError) }?.let {
            Log.d(LOG_TAG, "Found handler: ${it.javaClass.simpleName}")
            
            // The request is cached before handle(), so the handler may call retry or fail
            // straight away.
            val frq = FailedRequestImpl(idCounter.andIncrement, request, apiError)
            rqCache.put(frq.id, frq)
            it.handle(frq)

            return true
        }

        // Errors with no matching handler are not cached.
        return false
    }

    // </editor-fold>

    // <editor-fold desc="Retry">

    private fun <V> LruCache<Int, V>.keys() = snapshot().keys.toIntArray()

    fun retry(id: Int) {
        // Removing the entry first means each id is acted on once. A second retry or fail only
        // logs a warning.
        rqCache.remove(id)?.let {
            it.retry()
        } ?: Log.w(LOG_TAG, "retry: No request with id $id (have ${rqCache.keys()}")
    }

    fun retry(id: Int, token: Token) {
        rqCache.remove(id)?.let {
            it.retry(token)
        } ?: Log.w(LOG_TAG, "retry: No request with id $id (have ${rqCache.keys()}")
    }

    // </editor-fold>

    // <editor-fold desc="Fail">

    fun fail(id: Int) {
        rqCache.remove(id)?.let {
            it.fail()
        } ?: Log.w(LOG_TAG, "fail: No request with id $id (have ${rqCache.keys()}")
    }

    // </editor-fold>
}
