package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcelable

/**
 * A rental plan the customer can sign up with: a prepaid term, a free trial, the plan of time
 * already paid for, or a redeemed gift certificate. code is what the sign-up request sends back.
 * Each kind is Parcelable with its own CREATOR, so a MembershipOption read back from a Parcel
 * comes back as its own kind.
 */
abstract class MembershipOption(
    val code: String? = null,
    val itemsAllowedOut: Int = 0,
    val description: String? = null) : Parcelable {

    override fun describeContents(): Int = 0

    override fun toString(): String = "$code"
}
