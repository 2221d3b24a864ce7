/*
 * Keeps an in-memory copy of the signed-in renter's rental queue and keeps it in step with the
 * server. Each public operation checks that the session is authenticated, queues a request through
 * RequestManager, and on success rebuilds the local lists with resetContents before sending a
 * local broadcast on ACTION whose EXTRA_EVENT names what happened. Failures broadcast EVENT_ERROR
 * instead. The caller's extra int is echoed back in EXTRA_EXTRA so callers can match broadcasts to
 * their own calls. Session changes clear or reload the copy.
 */
package com.prilato.android.gamecenter

import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.ItemOut
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.utility.Manager
import java.util.Collections

object QManager : Manager() {
    const val ACTION = "com.prilato.krieger.qManager"
    const val EXTRA_EVENT = "com.prilato.krieger.queue.eventType"
    /**
     * Values sent in EXTRA_EVENT; getEventDescription maps them back to names.
     */
    const val EVENT_MOVED_TO_TOP = 1
    const val EVENT_ADDED = 2
    const val EVENT_UPDATED = 3
    const val EVENT_ERROR = 4
    const val EXTRA_ERROR = "com.prilato.krieger.queue.error"
    const val EXTRA_PRODUCT_ID = "com.prilato.krieger.queue.productId"
    const val EXTRA_EXTRA = "com.prilato.krieger.queue.extra"

    /**
     * The lists keep server order for display, and the id sets below answer membership checks.
     * Only resetContents writes all four, which keeps them consistent.
     */
    private val inQ = ArrayList<Product>()
    private val outNow = ArrayList<ItemOut>()

    private val inQSet = HashSet<Long>()
    private val outNowSet = HashSet<Long>()

    /**
     * refresh throws when the session is unauthenticated, so the initial load runs only for an
     * authenticated renter.
     */
    init {
        if (session.isAuthenticated && session.isRenter) {
            refresh()
        }
    }

    private fun broadcastError(error: APIError?, extra: Int) {
        broadcastLocal(ACTION) {
            putExtra(EXTRA_EVENT, EVENT_ERROR)
            putExtra(EXTRA_ERROR, error)
            putExtra(EXTRA_EXTRA, extra)
        }
    }

    /**
     * Only the sets of product ids are compared, so order is ignored: a local [5, 7] and a server
     * [7, 5] count as the same.
     */
    private fun isSameAsLocal(queue: Queue): Boolean {
        val newInQ = queue.itemsQueued?.map { it.id }?.toSet() ?: emptySet()
        val newOutNow = queue.itemsOut?.map { it.product.id }?.toSet() ?: emptySet()
        return (newInQ == inQSet) && (newOutNow == outNowSet)
    }

    /**
     * A null queue or null arrays leave the lists empty. The sets are rebuilt from the lists
     * afterwards, and duplicate ids collapse into one entry.
     */
    private fun resetContents(queue: Queue?) {
        inQ.clear()
        if (queue != null) {
            queue.itemsQueued?.let {
                inQ.addAll(it)
            }
        }

        outNow.clear()
        if (queue != null) {
            queue.itemsOut?.let {
                outNow.addAll(it)
            }
        }

        inQSet.clear()
        inQSet.addAll(inQ.map { it.id })

        outNowSet.clear()
        outNowSet.addAll(outNow.map { it.product.id } )
    }

    /**
     * Throws before sending anything if the session is unauthenticated. A null response empties
     * the local copy and still broadcasts EVENT_ADDED.
     */
    fun add(productId: Long, platformId: Int, sequence: Int? = null, extra: Int = 0) {
        val session = session
        if (!session.isAuthenticated) {
            throw RuntimeException("User is unauthenticated")
        }

        RequestManager.addRequest(newRequest<AddResponse>(session.token,
                "api/rentalQueue/add",
                AddRequest(productId,
                        platformId,
                        sequence),
                { response ->
                    resetContents(response?.queueAddResult?.queue)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_ADDED)
                        putExtra(EXTRA_PRODUCT_ID, productId)
                        putExtra(EXTRA_EXTRA, extra)
                    }
                },
                { e -> broadcastError(e, extra) }))
    }

    /**
     * Reflects the last server response, not requests that are still pending.
     */
    val countInQ: Int get() {
        return inQ.size
    }

    /**
     * For logging; an unknown code shows its number, for example "??? (9)".
     */
    fun getEventDescription(event: Int): String {
        return when (event) {
            EVENT_ADDED -> "EVENT_ADDED"
            EVENT_MOVED_TO_TOP -> "EVENT_MOVED_TO_TOP"
            EVENT_UPDATED -> "EVENT_UPDATED"
            EVENT_ERROR -> "EVENT_ERROR"
            else -> "??? ($event)"
        }
    }

    /**
     * A read-only view of the live list, so later resets change what an earlier caller sees.
     */
    val itemsInQ: List<Product> get() {
        return Collections.unmodifiableList(inQ)
    }

    val itemsOut: List<ItemOut> get() {
        return Collections.unmodifiableList(outNow)
    }

    fun isInQ(productId: Long): Boolean {
        return productId in inQSet
    }

    fun isOutNow(productId: Long): Boolean {
        return productId in outNowSet
    }

    /**
     * Makes two requests in sequence: it fetches the server queue, then sends the full new order
     * with productId first.
     */
    fun moveToTop(productId: Long, extra: Int = 0) {
        val session = session
        if (!session.isAuthenticated) {
            throw RuntimeException("User is unauthenticated")
        }

        // Sync with the server's queue first, then send the new order with the product at the top
        RequestManager.addRequest(newRequest<Queue>(session.token,
                "api/rentalQueue/get",
                { queue ->
                    if (queue != null) {
                        // EVENT_UPDATED is broadcast only when the fetched ids differ from the
                        // local ones. If the fetch returns null, the existing local list is used
                        // for the order.
                        if (!isSameAsLocal(queue)) {
                            resetContents(queue)
                            broadcastLocal(ACTION) {
                                putExtra(EXTRA_EVENT, EVENT_UPDATED)
                                putExtra(EXTRA_EXTRA, extra)
                            }
                        }
                    }

                    // Keeps the current order minus the product. With inQ [3, 8, 5] and productId
                    // 5, the request body is [5, 3, 8]. A product that is not queued is still put
                    // first: [3, 8] becomes [5, 3, 8].
                    val idsInQ = ArrayList<Long>()
                    for (id in inQ.map { it.id }) {
                        if (id != productId) {
                            idsInQ.add(id)
                        }
                    }

                    RequestManager.addRequest(newRequest<QueueBox>(session.token,
                            "api/rentalQueue/modify",
                            listOf(productId, *idsInQ.toTypedArray()),
                            { box ->
                                resetContents(box!!.queue)
                                broadcastLocal(ACTION) {
                                    putExtra(EXTRA_EVENT, EVENT_MOVED_TO_TOP)
                                    putExtra(EXTRA_PRODUCT_ID, productId)
                                    putExtra(EXTRA_EXTRA, extra)
                                }
                            },
                            { e -> broadcastError(e, extra) }))
                },
                { e -> broadcastError(e, extra) }))
    }

    /**
     * An identity change always clears the copy. Signing out then broadcasts EVENT_UPDATED, and a
     * new renter triggers a refresh. An authenticated non-renter gets neither. Without an identity
     * change, only becoming a renter triggers a refresh.
     */
    override fun onSessionChanged(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChanged(newSession, oldSession, flags)
        if ((flags and SessionManager.CHANGE_FLAG_ID) != 0L) {
            resetContents(null)
            if (!newSession.isAuthenticated) {
                broadcastLocal(ACTION) {
                    putExtra(EXTRA_EVENT, EVENT_UPDATED)
                    putExtra(EXTRA_EXTRA, 0)
                }
            } else if (newSession.isRenter) {
                refresh()
            }
        } else if (newSession.isRenter && !oldSession.isRenter) {
            refresh()
        }
    }

    /**
     * Replaces the whole copy and broadcasts EVENT_UPDATED even when nothing changed. A null queue
     * empties the copy.
     */
    fun refresh(extra: Int = 0) {
        val session = session
        if (!session.isAuthenticated) {
            throw RuntimeException("User is unauthenticated")
        }

        RequestManager.addRequest(newRequest<Queue>(session.token,
                "api/rentalQueue/get",
                { queue ->
                    resetContents(queue)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_UPDATED)
                        putExtra(EXTRA_EXTRA, extra)
                    }
                },
                { e -> broadcastError(e, extra) }))
    }

    /**
     * Sends idsInQ as the complete new queue order. The server's returned queue becomes the local
     * copy.
     */
    fun reset(idsInQ: LongArray, extra: Int = 0) {
        val session = session
        if (!session.isAuthenticated) {
            throw RuntimeException("User is unauthenticated")
        }

        RequestManager.addRequest(newRequest<QueueBox>(session.token,
                "api/rentalQueue/modify",
                idsInQ,
                { box ->
                    resetContents(box!!.queue)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_UPDATED)
                        putExtra(EXTRA_EXTRA, extra)
                    }
                },
                { e -> broadcastError(e, extra) }))
    }

    /**
     * Shape of the queue response. Either array may be absent, and resetContents treats an absent
     * array as empty.
     */
    private class Queue(val itemsQueued: Array<Product>? = null,
                        val itemsOut: Array<ItemOut>? = null,
                        val version: Int = 0)

    /**
     * Wraps the queue returned by the modify requests and inside AddResponse.
     */
    private class QueueBox(val queue: Queue? = null)

    /**
     * Body of the add request. add sets only the first three fields, so the flags stay false and
     * controllersToAdd stays null.
     */
    class AddRequest(val productId: Long = 0L,
                     val platformId: Int = 0,
                     val sequence: Int? = null,
                     var bypassControllerValidation: Boolean = false,
                     var bypassPlatformValidation: Boolean = false,
                     var addPreferredPlatform: Boolean = false,
                     var controllersToAdd: List<Int>? = null)

    /**
     * Response to add; the queue inside it replaces the local copy.
     */
    private class AddResponse(val queueAddResult: QueueBox? = null)

}
