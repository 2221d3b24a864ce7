package com.prilato.android.gamecenter.api.retail.request.paymentaccount

import com.prilato.android.gamecenter.api.retail.`object`.Address

/**
 * Asks for the hosted payment page (card form or PayPal) to show. The page sends the browser to
 * returnUrlPath when done and to cancelUrlPath when cancelled. paymentAccountId names the account
 * being replaced, if any.
 */
class GetEntryLocationRequest(
    val cartId: Long? = null,
    val billingAddress: Address? = null,
    val templateModifier: String? = null,
    val returnUrlPath: String? = null,
    val cancelUrlPath: String? = null,
    val paymentAccountType: String? = null,
    val productType: String? = null,
    val paymentAccountId: Long? = null)
