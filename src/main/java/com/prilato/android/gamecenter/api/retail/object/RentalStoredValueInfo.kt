/*
 * Holds a gift certificate's code, description and month count and moves them through a Parcel,
 * reading them back in the order writeToParcel writes them: two strings, then one int.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A redeemed gift certificate's stored value: its code and the plan time it is worth.
 */
class RentalStoredValueInfo(
    val code: String? = null,
    val description: String? = null,
    val numberOfMonths: Int = 0) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readInt())

    override fun toString(): String = "$code"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RentalStoredValueInfo> {
            override fun createFromParcel(source: Parcel): RentalStoredValueInfo = RentalStoredValueInfo(source)

            override fun newArray(size: Int): Array<RentalStoredValueInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // code and description are both strings, so changing their order on one side alone would
        // silently exchange them on read.
        dest.writeString(code)
        dest.writeString(description)
        dest.writeInt(numberOfMonths)
    }
}
