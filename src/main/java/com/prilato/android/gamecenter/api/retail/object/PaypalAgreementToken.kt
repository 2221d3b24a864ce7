package com.prilato.android.gamecenter.api.retail.`object`

/**
 * The PayPal billing-agreement token a payment page hands back.
 */
class PaypalAgreementToken(val token: String? = null) {
    override fun toString(): String = "$token"
}
