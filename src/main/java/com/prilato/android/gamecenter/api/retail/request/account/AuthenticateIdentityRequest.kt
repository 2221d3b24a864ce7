/*
 * Wraps an IdentityToken (provider plus nullable token) and an optional createAccount flag
 * defaulting to null.
 */
package com.prilato.android.gamecenter.api.retail.request.account

class AuthenticateIdentityRequest(val identityToken: IdentityToken,
                                  val createAccount: Boolean? = null) {
    class IdentityToken(val provider: String,
                        val token: String?)
}
