package com.prilato.android.gamecenter.api.retail.response.accountregistration

import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.Token

/**
 * Returned from the CreateAccount request
 */
class CreateAccountResponse (
    override val token: Token? = null,
    override val account: Account? = null
): SessionManager.SessionResponse {
    // Just return the empty list
    override val bulletins: List<Bulletin>
        get() = listOf()
}
