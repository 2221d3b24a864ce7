package com.prilato.android.gamecenter.activity

/**
 * The host of the [RegistrationActivity] steps (fragment.RegistrationFragment): what the
 * registration has gathered, and the moves between its steps.
 */
interface RegistrationHost {
    val registrationInfo: RegistrationActivity.RegistrationInfo?

    /** Replaces the plan step's title; null restores the usual one. */
    var customPlanTitle: String?

    fun advance()

    fun backtrack()

    /** Forgets the steps behind, so going back leaves the registration. */
    fun blockBacktrack()

    fun showScreen(pageIndex: Int)
}
