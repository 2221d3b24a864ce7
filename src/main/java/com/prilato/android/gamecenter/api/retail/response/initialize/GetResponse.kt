/*
 * Holds an initialize result: an optional country code plus an optional user section with account
 * and cart count.
 */
package com.prilato.android.gamecenter.api.retail.response.initialize

import com.prilato.android.gamecenter.api.retail.`object`.Account

class GetResponse(
    val countryCode: String? = null,
    val userResponse: UserResponse? = null
) {

    class UserResponse(
        val account: Account? = null,
        val itemsInCartCount: Int = 0
    )
}
