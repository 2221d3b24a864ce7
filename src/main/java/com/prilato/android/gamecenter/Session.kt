package com.prilato.android.gamecenter

import android.os.Parcelable

import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.Token

/**
 * The signed-in (or anonymous) state SessionManager hands out and broadcasts. Parcelable, so it
 * travels in the session-change Intent extras.
 */
interface Session : Parcelable {
    val token: Token?
    val account: Account?
    val permissions: Set<String>
    val platforms: Set<Int>
    val bulletins: List<Bulletin>

    val accountId: Long
    val isAuthenticated: Boolean
}
