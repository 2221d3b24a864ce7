/*
 * Holds the single shared checkout selection of shipping address, shipping method, payment account
 * and coupon ids, and persists it through Store. Each change made through a setter or coupon
 * method writes the whole selection back and, unless a reset is in progress, announces the change
 * under ACTION with an EXTRA_EVENT code. A reset applies all fields with per-field events muted
 * and then sends one EVENT_RESET.
 */
package com.prilato.android.gamecenter

import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.utility.Manager
import java.util.Collections
import java.util.HashSet

object CheckoutManager : Manager() {

    const val ACTION = "com.prilato.krieger.checkoutManager"
    const val EXTRA_EVENT = "com.prilato.krieger.checkout.eventType"
    const val EVENT_SHIPPING_ADDRESS_CHANGED = 1
    const val EVENT_SHIPPING_METHOD_CHANGED = 2
    const val EVENT_PAYMENT_METHOD_CHANGED = 3
    const val EVENT_COUPON_REMOVED = 4
    const val EVENT_COUPONS_CHANGED = 5
    const val EVENT_RESET = 6

    private var suppressEvents = false

    /**
     * A set, so duplicate ids collapse and insertion order is not kept; coupons returns a
     * read-only snapshot copy.
     */
    private val couponIds = HashSet<String>()
    val coupons: List<String> get() = Collections.unmodifiableList(couponIds.toList())

    var shippingAddressId: Long? = null
        set(newValue) {
            // Only a real change counts: assigning the same id twice sends one event and saves
            // once; saving still happens while events are suppressed.
            if (field != newValue) {
                field = newValue
                if(!suppressEvents)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_SHIPPING_ADDRESS_CHANGED)
                    }
                saveState()
            }
        }

    var shippingMethodId: Long? = null
        set(newValue) {
            if (field != newValue) {
                field = newValue
                if(!suppressEvents)
                    broadcastLocal(ACTION) {
                        putExtra(EXTRA_EVENT, EVENT_SHIPPING_METHOD_CHANGED)
                    }
                saveState()
            }
        }

    var paymentAccount: PaymentAccount? = null
        set(newValue){
            if(field != newValue){
                field = newValue
                if(!suppressEvents)
                    broadcastLocal(ACTION){ putExtra(EXTRA_EVENT, EVENT_PAYMENT_METHOD_CHANGED) }
                saveState()
            }
        }

    operator fun minusAssign(id: String){
        // The event fires only if the id was present, but the state is saved either way.
        if(couponIds.remove(id) && !suppressEvents)
            broadcastLocal(ACTION){ putExtra(EXTRA_EVENT, EVENT_COUPON_REMOVED) }
        saveState()
    }

    override fun onSessionChanged(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChanged(newSession, oldSession, flags)
        // On a session id change the selection is cleared, then the stored copy deleted; deleting
        // last matters because each setter inside reset saves again.
        if (flags and SessionManager.CHANGE_FLAG_ID != 0L) {
            reset(null)
            deleteState()
        }
    }
    /**
     * Sits after the property declarations so couponIds and suppressEvents already exist when a
     * restored state is applied.
     */
    init {
        restoreState()
    }
    private fun restoreState() {
        // With nothing stored, read gives null and the defaults stay untouched.
        Store.read(3L, 0L, State::class.java)?.also(::reset)
    }

    private fun deleteState(){
        Store.delete(3L, 0L)
    }

    private fun saveState() {
        val state = State(shippingAddressId, shippingMethodId, paymentAccount, couponIds.toList())
        Store.write(3L, 0L, state)
    }


    fun reset() {
        reset(null)
        deleteState()
    }

    fun resetCoupons(ids: List<String>? = null){
        couponIds.clear()
        // A null list becomes empty, so resetCoupons() with no argument clears all coupons.
        couponIds.addAll(ids.orEmpty())
        if(!suppressEvents)
            broadcastLocal(ACTION){ putExtra(EXTRA_EVENT, EVENT_COUPONS_CHANGED) }
        saveState()
    }

    private fun reset(state: State?) {
        suppressEvents = true
        shippingAddressId = state?.shippingAddressId
        shippingMethodId = state?.shippingMethodId
        paymentAccount = state?.fullPaymentAccount
        resetCoupons(state?.couponIdsV2)
        suppressEvents = false
        broadcastLocal(ACTION){ putExtra(EXTRA_EVENT, EVENT_RESET)}
    }

    private class State(
        val shippingAddressId: Long? = null,
        val shippingMethodId: Long? = null,
        val fullPaymentAccount: PaymentAccount? = null,
        val couponIdsV2: List<String> = emptyList()
    )
}
