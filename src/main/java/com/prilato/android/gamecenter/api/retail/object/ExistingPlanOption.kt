/*
 * Adds a plan name and a monthly cost to MembershipOption's code, item count and description, and
 * parcels all five fields. writeToParcel writes the three base fields first, then name and
 * monthlyCost. The private constructor reads them in that order and passes the first three to the
 * base class.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * The plan a returning member still has paid time on.
 */
class ExistingPlanOption(
    code: String? = null,
    itemsAllowedOut: Int = 0,
    description: String? = null,
    val name: String? = null,
    val monthlyCost: Float = 0f
) : MembershipOption(code, itemsAllowedOut, description) {

    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt(), parcel.readString(),
        parcel.readString(), parcel.readFloat())

    /**
     * Overrides MembershipOption's toString, so this option shows its name rather than its code.
     */
    override fun toString(): String = "$name"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeInt(itemsAllowedOut)
        dest.writeString(description)
        dest.writeString(name)
        dest.writeFloat(monthlyCost)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExistingPlanOption> {
            override fun createFromParcel(source: Parcel): ExistingPlanOption = ExistingPlanOption(source)

            override fun newArray(size: Int): Array<ExistingPlanOption?> = arrayOfNulls(size)
        }
    }
}
