package com.prilato.android.gamecenter.api.retail.request.account

/**
 * Signs in with e-mail address and password (api/account/authenticate).
 */
class AuthenticateRequest(val emailAddress: String? = null,
                          val password: String? = null)
