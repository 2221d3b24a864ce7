/*
 * Wraps the account returned after a sign-in identity is added or removed; it may be null.
 */
package com.prilato.android.gamecenter.api.retail.response.account

import com.prilato.android.gamecenter.api.retail.`object`.Account

class AddRemoveSignInIdentityResponse(
    val account: Account? = null
)
