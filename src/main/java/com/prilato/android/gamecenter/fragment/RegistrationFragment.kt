package com.prilato.android.gamecenter.fragment

import com.prilato.android.gamecenter.activity.RegistrationActivity
import com.prilato.android.gamecenter.activity.RegistrationHost

/**
 * Base of the [RegistrationActivity] steps: each reads and fills its host's [registrationInfo]
 * and moves the registration on through the host. Outside such a host both are null and
 * [advance] does nothing.
 */
abstract class RegistrationFragment : BaseFragment() {

    val registrationHost: RegistrationHost?
        get() = activity as? RegistrationHost

    val registrationInfo: RegistrationActivity.RegistrationInfo?
        get() = registrationHost?.registrationInfo

    fun advance() {
        registrationHost?.advance()
    }
}
