/*
 * Keeps an in-memory set of followed product ids for the current session and changes or reloads it
 * through queued server requests. follow and unfollow go through toggleFollow, which marks the id
 * as in flight so that a second toggle for the same id is dropped until a reply arrives. refresh
 * replaces the whole set and records the sync time. Each outcome is sent as a local broadcast on
 * ACTION, with an event code and the caller's extra value. When the session's ID flag changes, the
 * state is cleared and the object either broadcasts an update or fetches the set again.
 */
package com.prilato.android.gamecenter

import android.util.Log
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.utility.Manager
import java.util.Collections

object FollowManager : Manager() {
    const val ACTION = "com.prilato.krieger.followManager"
    const val EXTRA_EVENT = "com.prilato.krieger.follow.eventType"
    const val EXTRA_PRODUCT_ID = "com.prilato.krieger.follow.productId"
    const val EXTRA_ERROR = "com.prilato.krieger.follow.error"
    const val EXTRA_EXTRA = "com.prilato.krieger.follow.extra"
    const val EVENT_UPDATED = 1
    const val EVENT_FOLLOWED = 2
    const val EVENT_UNFOLLOWED = 3
    const val EVENT_ERROR = 4

    private val LOG_TAG = FollowManager::class.java.simpleName

    /**
     * Holds only ids the server has confirmed. It is changed only in request callbacks and in
     * resetContents.
     */
    private val followedSet = HashSet<Long>()
    /**
     * Holds product ids whose add or remove request is in flight. An id leaves this set when its
     * success or error callback runs.
     */
    private val activeRequests = HashSet<Long>()

    // Unix epoch time in milliseconds
    // Zero means never synced
    var lastSyncMillis = 0L; private set

    /**
     * Carries the caller's extra value, so listeners can match a failure to the request that
     * caused it.
     */
    internal fun broadcastError(error: APIError?, extra: Int) =
            broadcastLocal(FollowManager.ACTION) { putExtra(EXTRA_EVENT, EVENT_ERROR)
                putExtra(EXTRA_ERROR, error)
                putExtra(EXTRA_EXTRA, extra) }

    /**
     * Called with no arguments, it empties the set and sets lastSyncMillis back to zero, meaning
     * never synced.
     */
    private fun resetContents(contents: kotlin.collections.List<Long>? = null, syncMillis: Long = 0) {
        followedSet.clear()
        if (contents != null) followedSet.addAll(contents)
        lastSyncMillis = syncMillis
    }

    /**
     * Throws before anything is marked if the session is unauthenticated. For example, calling
     * follow(7) twice before a reply sends one add request and only logs the second call.
     */
    private fun toggleFollow(productId: Long, add: Boolean, extra: Int = 0) {
        val s = session
        if (!s.isAuthenticated)
            throw RuntimeException("User is unauthenticated")

        if (activeRequests.contains(productId)) {
            Log.v(LOG_TAG, "Dropping duplicate request to toggle $productId ($add)")
            return
        }
        activeRequests.add(productId)

        RequestManager.addRequest(RequestManager.createRequest(
            s.token, if (!add) "api/followedProduct/remove" else "api/followedProduct/add",
            Void::class.java,
            mapOf("id" to productId),
            { _: Void? -> if (!add) followedSet.remove(productId) else followedSet.add(productId)

                broadcastLocal(FollowManager.ACTION) { putExtra(FollowManager.EXTRA_EVENT,
                        if (!add) FollowManager.EVENT_UNFOLLOWED else FollowManager.EVENT_FOLLOWED)
                    putExtra(FollowManager.EXTRA_PRODUCT_ID, productId)
                    putExtra(FollowManager.EXTRA_EXTRA, extra) }
                activeRequests.remove(productId) },
            { error ->
                broadcastError(error, extra)
                activeRequests.remove(productId) })
        )
    }

    fun follow(productId: Long, extra: Int = 0) = toggleFollow(productId, true, extra)

    fun unfollow(productId: Long, extra: Int = 0) = toggleFollow(productId, false, extra)

    /**
     * Returns a read-only view backed by the live set, so it shows later changes.
     */
    val following: Set<Long>
        get() = Collections.unmodifiableSet<Long>(followedSet)

    fun isFollowing(productId: Long) = followedSet.contains(productId)

    val isFollowingAny: Boolean
        get() = followedSet.isNotEmpty()

    override fun onSessionChanged(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChanged(newSession, oldSession, flags)
        // Only react when the authentication bit changed
        if (flags and SessionManager.CHANGE_FLAG_ID == 0L) return

        resetContents()
        // Clears the in-flight markers so that toggles made in the new session are not dropped.
        activeRequests.clear()
        if (!newSession.isAuthenticated) {
            broadcastLocal(ACTION) { putExtra(EXTRA_EVENT, EVENT_UPDATED)
                putExtra(EXTRA_EXTRA, 0) }
        }
        else refresh()
    }

    fun refresh(extra: Int = 0) {
        val s = session
        if (!s.isAuthenticated)
            throw RuntimeException("User is unauthenticated")

        RequestManager.addRequest(RequestManager.createRequest(
            s.token, "api/followedProduct/get", GetFollowedResponse::class.java,
            { response: GetFollowedResponse? ->
                val contents = response?.productIds?.toList()
                // If the response or its productIds is null, the set is left empty but the sync
                // time is still recorded.
                resetContents(contents, System.currentTimeMillis())

                broadcastLocal(ACTION) { putExtra(EXTRA_EVENT, EVENT_UPDATED)
                    putExtra(EXTRA_EXTRA, extra) } },
            { error ->
                broadcastError(error, extra) })
        )
    }

    private class GetFollowedResponse(val productIds: LongArray? = null)

    /**
     * Loads the set when the object is first used, if the session is already authenticated.
     */
    init { if (session.isAuthenticated) refresh() }
}
