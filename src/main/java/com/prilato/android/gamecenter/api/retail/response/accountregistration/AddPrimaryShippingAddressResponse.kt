package com.prilato.android.gamecenter.api.retail.response.accountregistration

import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount

/**
 * Returned from the AddPrimaryShippingAddress request
 */
class AddPrimaryShippingAddressResponse(
    val account: Account? = null,
    val primaryBillingCard: PaymentAccount? = null,
    val shippingAddress: Address? = null
)
