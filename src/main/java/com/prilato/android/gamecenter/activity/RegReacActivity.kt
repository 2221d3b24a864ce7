package com.prilato.android.gamecenter.activity

/**
 * Reactivation of a cancelled rental membership: the renter steps, with the reactivation plans
 * and api/accountReactivation/reactivateRenter.
 */
class RegReacActivity : RegRenterActivity() {
    override val isReactivation: Boolean
        get() = true
}
