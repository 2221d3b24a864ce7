package com.prilato.android.gamecenter.api.retail.response.account

import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.Token

/**
 * This response comes back when successfully authenticated
 */
class AuthenticateResponse(
    override val token: Token? = null,
    override val account: Account? = null,
    override val bulletins: List<Bulletin> = listOf()
): SessionManager.SessionResponse
