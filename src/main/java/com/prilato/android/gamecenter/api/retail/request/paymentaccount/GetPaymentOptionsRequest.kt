/*
 * Holds parameters for a payment-options request; the type array defaults to empty and both ids to
 * null.
 */
package com.prilato.android.gamecenter.api.retail.request.paymentaccount

class GetPaymentOptionsRequest(
    val paymentAccountTypes: IntArray = IntArray(0),
    val streamingSubscriptionId: Long? = null,
    val cartId: Long? = null)
