/*
 * Adds the trial length and the monthly price to MembershipOption's fields and parcels them. The
 * three base fields are written first, then numberOfTrialDays and monthlyBillingPrice, and the
 * private constructor reads them back in the same order.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A plan that starts with numberOfTrialDays free days and then bills monthlyBillingPrice a month.
 */
class FreeTrialMembershipOption(
    code: String? = null,
    itemsAllowedOut: Int = 0,
    description: String? = null,
    val numberOfTrialDays: Int = 0,
    val monthlyBillingPrice: PriceInfo = PriceInfo()
) : MembershipOption(code, itemsAllowedOut, description) {

    /**
     * monthlyBillingPrice is non-null, so a parcel written by this class always holds a PriceInfo.
     * That is what keeps the !! on readParcelable from failing.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt(), parcel.readString(),
        parcel.readInt(), parcel.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader)!!)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeInt(itemsAllowedOut)
        dest.writeString(description)
        dest.writeInt(numberOfTrialDays)
        dest.writeParcelable(monthlyBillingPrice, 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FreeTrialMembershipOption> {
            override fun createFromParcel(source: Parcel): FreeTrialMembershipOption = FreeTrialMembershipOption(source)

            override fun newArray(size: Int): Array<FreeTrialMembershipOption?> = arrayOfNulls(size)
        }
    }
}
