package com.prilato.android.gamecenter.fragment

import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.activity.RegRentalActivity
import com.prilato.android.gamecenter.activity.RegistrationHost

/**
 * Base of the registration steps. Each step reads and fills its host's [regOptions] and moves the
 * flow on through the host ([advance], [backtrack], [makeMember]). A step shown by a
 * [RegistrationHost] instead advances that one. Outside a registration flow the options are null
 * and the moves do nothing.
 */
abstract class RegFragment : BaseFragment() {

    private val regActivity: RegActivity?
        get() = activity as? RegActivity

    val regOptions: RegActivity.RegOptions?
        get() = regActivity?.regOptions

    val renterData: RegRentalActivity.RenterData?
        get() = (activity as? RegRentalActivity)?.renterData

    fun advance() {
        regActivity?.advance() ?: (activity as? RegistrationHost)?.advance()
    }

    fun backtrack() {
        regActivity?.backtrack()
    }

    fun makeMember() {
        regActivity?.makeMember()
    }
}
