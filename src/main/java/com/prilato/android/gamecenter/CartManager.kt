package com.prilato.android.gamecenter

import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.Cart
import com.prilato.android.gamecenter.api.retail.`object`.CartItemGroup
import com.prilato.android.gamecenter.api.retail.`object`.CartLineItem
import com.prilato.android.gamecenter.api.retail.`object`.OfferAction
import com.prilato.android.gamecenter.api.retail.`object`.OrderPrice
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.onError
import com.prilato.android.gamecenter.io.onSuccess
import com.prilato.android.gamecenter.kext.getValue
import com.prilato.android.gamecenter.kext.setValue
import com.prilato.android.gamecenter.utility.Manager
import java.util.Collections

/**
 * Local state changes only after a successful response, through resetContents. Failed calls leave
 * it as it was and broadcast EVENT_ERROR.
 */
object CartManager : Manager() {
    /** Action used for [CartManager] local broadcasts.  */
    const val ACTION = "com.prilato.krieger.cartManager"

    /**
     * [CartManager] event type: an item has been added to the cart.
     * Accompanied by [.EXTRA_OFFER_ID] and [.EXTRA_EXTRA].
     *
     * @see  OfferAction
     */
    const val EVENT_ADDED = 1

    /**
     * [CartManager] event type: an item has been moved to a different group.
     * Accompanied by [.EXTRA_LINE_ITEM_ID] and [.EXTRA_EXTRA].
     * @see CartLineItem.quantity
     */
    const val EVENT_MOVED = 2

    /**
     * [CartManager] event type: an item has been removed from the cart. This should be
     * demarcated as a special kind of quantity change.
     * Accompanied by [.EXTRA_LINE_ITEM_ID] and [.EXTRA_EXTRA].
     *
     * @see CartLineItem.id
     *
     * @see .EVENT_QUANTITY_CHANGED
     */
    const val EVENT_REMOVED = 3

    /**
     * [CartManager] event type: the quantity of an item in the cart has changed.
     * Accompanied by [.EXTRA_LINE_ITEM_ID] and [.EXTRA_EXTRA].
     */
    const val EVENT_QUANTITY_CHANGED = 4

    /**
     * [CartManager] event type: the cart has been refreshed.
     * Accompanied by [.EXTRA_EXTRA].
     */
    const val EVENT_UPDATED = 5
    /**
     * Accompanied by EXTRA_ERROR and EXTRA_EXTRA.
     */
    const val EVENT_ERROR = 11
    /**
     * Holds one of the EVENT_ constants above.
     */
    const val EXTRA_EVENT = "com.prilato.krieger.cart.eventType"
    const val EXTRA_OFFER_ID = "com.prilato.krieger.cart.offerId"
    const val EXTRA_LINE_ITEM_ID = "com.prilato.krieger.cart.lineItemId"
    const val EXTRA_ERROR = "com.prilato.krieger.cart.error"
    /**
     * Echoes the caller's extra argument. It is 0 for sign-out updates and for refreshes started
     * without one.
     */
    const val EXTRA_EXTRA = "com.prilato.krieger.cart.extra"

    /**
     * Shared shape of the get, update and add results, so resetContents can take any of them.
     */
    private interface CartResponse {
        val bulletins: List<Bulletin>
        val cart: Cart?
        val priceInfo: OrderPrice?
    }

    private class GetResponse(
        override val bulletins: List<Bulletin> = emptyList(),
        override val priceInfo: OrderPrice? = null,
        override val cart: Cart? = null) : CartResponse

    /**
     * Taken from the last response, or 0 when there is no cart.
     */
    var cartVersion: Int = 0
        private set
    /**
     * Filled only by resetContents. Public accessors return the first group whose itemGroupType
     * matches.
     */
    private val itemGroups = arrayListOf<CartItemGroup>()

    private class AddRequest(
        var isForKeep: Boolean? = null,
        val countryCode: String? = null,
        val offerId: Long = 0,
        var cartId: Long? = null)

    private class UpdateRequest(
        val moveItems: List<UpdateRequest.MoveItems>? = null,
        val changeQuantityItems: List<UpdateRequest.ChangeQuantity>? = null,
        val cartId: Long? = null,
        val rewardsPricingIsApplicable: Boolean = false) {
        // groupToMoveTo is a CartItemGroup.itemGroupType value.
        class MoveItems(val lineItemId: Long, val groupToMoveTo: Int)
        // quantity is absolute, not a delta. A value of 0 removes the line item.
        class ChangeQuantity(val lineItemId: Long, val quantity: Int)
    }

    private class UpdateResponse(
        override val bulletins: List<Bulletin> = emptyList(),
        override val cart: Cart? = null,
        override val priceInfo: OrderPrice? = null)
        : CartResponse

    /**
     * Unlike the get and update responses, the cart fields sit one level down in cartResult.
     */
    private class AddResponse(val cartResult: Result = Result()) {
        class Result(
            override val bulletins: List<Bulletin> = emptyList(),
            override val cart: Cart? = null,
            override val priceInfo: OrderPrice? = null)
            : CartResponse
    }

    private var savedCartId: Long? by Preferences.sharedPrefs
    /**
     * Starts from the persisted id, so the init block can decide whether a refresh is needed.
     */
    var cartId: Long? = savedCartId
        private set
    private val cartBulletins = arrayListOf<Bulletin>()
    var orderPrice: OrderPrice? = null
        private set

    /**
     * Fetches at startup when signed in, or when a cart id was saved from an earlier run.
     */
    init { if (session.isAuthenticated || cartId != null) refresh() }

    /**
     * The caller's extra is echoed so listeners can match the error to the call that caused it.
     * The error itself may be null.
     */
    private fun broadcastError(error: APIError?, extra: Int) {
        broadcastLocal(ACTION) {
            putExtra(EXTRA_EVENT, EVENT_ERROR)
            putExtra(EXTRA_ERROR, error)
            putExtra(EXTRA_EXTRA, extra)
        }
    }

    /**
     * Replaces all local cart state from one server response. It never merges. A null response or
     * a null cart empties the groups and bulletins, clears orderPrice and cartId, and sets
     * cartVersion to 0.
     */
    private fun resetContents(response: CartResponse?) {
        itemGroups.clear()
        cartBulletins.clear()

        response?.bulletins?.let { cartBulletins.addAll(it) }
        orderPrice = response?.priceInfo

        val cart = response?.cart
        cartVersion = cart?.version ?: 0
        cart?.cartGroups?.let { itemGroups.addAll(it) }
        // A missing cart and a cart id of 0 both clear cartId, so later requests go out with no
        // cart id. When cart is null, cart?.id is null rather than 0, so the second test is what
        // catches it.
        @Suppress("SENSELESS_COMPARISON")
        cartId = if (cart?.id == 0L || cart == null) null else cart.id
        // Persisted so that the next launch starts with this id (see cartId's initializer) and can
        // refresh an unauthenticated cart.
        savedCartId = cartId
    }

    /**
     * Adds an item to the cart.
     * Locally broadcasts a [.ACTION] message with [ ][.EXTRA_EVENT] set to [.EVENT_ADDED].
     *
     * @param offer The offer to add
     * @param extra Extra [Int] value supplied which is returned with the broadcast
     *
     */
    fun add(offer: OfferAction, extra: Int = 0) {
        // isForKeep is true only for the exact string "Keep". countryCode is never set here.
        val request = AddRequest(isForKeep = offer.offerActionType == "Keep",
                                 offerId = offer.id, cartId = cartId)
        RequestManager.addRequest(
            RequestManager.createRequest(
                    session.token, "api/cart/add", AddResponse::class.java, request,
                    onSuccess { response: AddResponse? ->
                        resetContents(response?.cartResult)

                        broadcastLocal(ACTION) {
                            putExtra(EXTRA_EVENT, EVENT_ADDED)
                            putExtra(EXTRA_EXTRA, extra)
                            putExtra(EXTRA_OFFER_ID, offer.id)
                        }
                    },
                    onError { error -> broadcastError(error, extra) }
            )
        )
    }

    /**
     * Changes the quantity of an item in the cart.
     * Locally broadcasts a [.ACTION] message with [ ][.EXTRA_EVENT] set to [.EVENT_QUANTITY_CHANGED].
     * @param lineItemId The ID of the [CartLineItem].
     * @param quantity The absolute new quantity value for the item (not a relative quantity). Should
     * be greater than or equal to 0 (a zero quantity is equivalent to removing the item
     * entirely).
     *
     * @param extra Extra [Int] value supplied which is returned with the broadcast
     * @see .remove
     */
    fun changeQuantity(lineItemId: Long, quantity: Int, extra: Int = 0) {
        // Update calls send rewardsPricingIsApplicable in the body, while refresh sends it as a
        // query argument.
        val request = UpdateRequest(
            changeQuantityItems = listOf(UpdateRequest.ChangeQuantity(lineItemId, quantity)),
            cartId = cartId,
            rewardsPricingIsApplicable = true)
        RequestManager.addRequest(
            RequestManager.createRequest(
                session.token, "api/cart/update", UpdateResponse::class.java, request,
                onSuccess { response: UpdateResponse? ->
                    resetContents(response)
                    broadcastLocal(ACTION) {
                        // A quantity of 0 is reported as a removal, which is how remove() gets
                        // EVENT_REMOVED.
                        putExtra(EXTRA_EVENT, if (quantity == 0) EVENT_REMOVED else EVENT_QUANTITY_CHANGED)
                        putExtra(EXTRA_LINE_ITEM_ID, lineItemId)
                        putExtra(EXTRA_EXTRA, extra)
                    }
                },
                onError { error -> broadcastError(error, extra) }
            )
        )
    }

    /**
     * Finds a [CartLineItem] in the cart, searching all groups.
     *
     * @param lineItemId   The line item ID to search for.
     *
     * @return The found [CartLineItem], or null if not found.
     */
    fun findLineItem(lineItemId: Long) =
        ArrayList<CartLineItem>()
            .apply { itemGroups.forEach { it.findItem(lineItemId)?.let { add(it) } } }
            .firstOrNull()

    /**
     * Gets a human-readable description of an event value.
     *
     * @param event An event value returned with [.EXTRA_EVENT].
     * @return A human-readable event description.
     */
    fun getEventDescription(event: Int) = when (event) {
            EVENT_ADDED            -> "EVENT_ADDED"
            EVENT_MOVED            -> "EVENT_MOVED"
            EVENT_REMOVED          -> "EVENT_REMOVED"
            EVENT_QUANTITY_CHANGED -> "EVENT_QUANTITY_CHANGED"
            EVENT_UPDATED          -> "EVENT_UPDATED"
            EVENT_ERROR            -> "EVENT_ERROR"
                                else -> "??? ($event)"
        }

    /**
     * Checks if a product is in the cart group of type 0. Products in other groups are ignored.
     *
     *
     * Note that this call iterates over all items in that group.
     *
     * @param productId The product ID.
     * @return `true` if the cart contains the specified product.
     */
    fun isInCart(productId: Long) =
        itemGroups.firstOrNull { it.itemGroupType == CartItemGroup.TYPE_PURCHASE }
                  ?.lineItems
                  ?.firstOrNull { it.product!!.id == productId } != null

    /**
     * Returns the total quantity of items in a specific group type, summing the quantities
     * of all its line items.
     *
     * @param type The [CartItemGroup.itemGroupType].
     *
     * @return The total quantity of all items in the group, or 0 if the group does not exist or
     * has no items.
     * @see CartLineItem.quantity
     */
    fun itemCountInGroup(type: Int) =
        itemGroups.firstOrNull { it.itemGroupType == type }
                  ?.lineItems
                  ?.sumBy { it.quantity } ?: 0

    /**
     * Gets a list of items in a group.
     * To determine the total quantity of items in a group, you should use [.itemCountInGroup].
     *
     * @see CartLineItem.quantity
     * @param type The type of group to get items in from [CartItemGroup.itemGroupType].
     * @return If the group exists and has a list of items, an unmodifiable view of that list.
     * Otherwise null.
     */
    fun itemsInGroup(type: Int) =
        itemGroups?.firstOrNull { it.itemGroupType == type }
                  ?.lineItems?.let { Collections.unmodifiableList(it) }

    /**
     * Moves a line item between groups.
     *
     * @param lineItemId The ID of the line item to move.
     * @param destGroup The [CartItemGroup.itemGroupType] to move the line item to.
     *
     * @param extra Extra [Int] value supplied which is returned with the broadcast
     */
    fun moveToGroup(lineItemId: Long, destGroup: Int, extra: Int = 0) {
        val request = UpdateRequest(
            moveItems = listOf(UpdateRequest.MoveItems(lineItemId, destGroup)),
            cartId = cartId,
            rewardsPricingIsApplicable = true)
        RequestManager.addRequest(
            RequestManager.createRequest(
                session.token, "api/cart/update", UpdateResponse::class.java, request,
                onSuccess { response: UpdateResponse? ->
                    resetContents(response)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_MOVED)
                        putExtra(EXTRA_LINE_ITEM_ID, lineItemId)
                        putExtra(EXTRA_EXTRA, extra)
                    }
                },
                onError { error -> broadcastError(error, extra) }
            )
        )
    }

    override fun onSessionChanged(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChanged(newSession, oldSession, flags)
        // Only the lowest flag bit triggers a reset. Other session changes leave the cart
        // untouched.
        if (SessionManager.CHANGE_FLAG_ID and flags != 0L) {
            // Captured before resetContents(null), which clears both cartId and the saved
            // preference.
            val id = cartId
            resetContents(null)
            // On sign-out there is no refresh. Listeners just get EVENT_UPDATED with extra 0 and
            // see an empty cart.
            if (!newSession.isAuthenticated) broadcastLocal(ACTION) {
                putExtra(EXTRA_EVENT, EVENT_UPDATED)
                putExtra(EXTRA_EXTRA, 0)
            }
            else {
                // Going from unauthenticated to authenticated keeps the previous cart id, so
                // refresh sends it as the cartId query argument. Switching between two
                // authenticated sessions leaves cartId null.
                if (!oldSession.isAuthenticated)
                    cartId = id
                refresh()
            }
        }
    }

    /**
     * Alias for `add(offer, 0)`.
     *
     * @see .add
     */
    operator fun plusAssign(offer: OfferAction) = add(offer, 0)

    /**
     * Refreshes the cart contents. When the refresh is complete, broadcasts
     * [.ACTION] with [ ][.EXTRA_EVENT] set to [.EVENT_UPDATED].
     * @param extra Extra [Int] value supplied which is returned with the broadcast
     */
    fun refresh(extra: Int = 0) {
        RequestManager.addRequest(RequestManager.createRequest(
                session.token, "api/cart/get", GetResponse::class.java,
                onSuccess { response: GetResponse? ->
                    resetContents(response)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_UPDATED)
                        putExtra(EXTRA_EXTRA, extra)
                    }
                },
                onError { error -> broadcastError(error, extra) }).apply {
                    addQueryArg("validateCoupons", true)
                    addQueryArg("rewardsPricingIsApplicable", true)
                    // cartId is omitted from the query when none is known.
                    cartId?.let { addQueryArg("cartId", it) }
                }
        )
    }

    /**
     * Removes an item from the cart, setting the quantity to 0.
     * Locally broadcasts a [.ACTION] message with [ ]
     * [.EXTRA_EVENT] set to [.EVENT_REMOVED].
     *
     * @param lineItemId The line item ID to remove
     * @param extra Extra [Int] value supplied which is returned with the broadcast
     *
     * @see .changeQuantity
     */
    fun remove(lineItemId: Long, extra: Int = 0) = changeQuantity(lineItemId, 0, extra)
}
