/*
 * Wraps one nullable DateTime so it can cross a Parcel. writeToParcel and the private constructor
 * both use the DateTime parcel extensions, so the single readDateTime must match the single
 * writeDateTime.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * A date the server sends wrapped in an object, `{"date": "..."}`; date is null when it has none.
 */
class DateBox(val date: DateTime? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readDateTime())

    /**
     * Prints "null" when there is no date.
     */
    override fun toString(): String = "$date"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DateBox> {
            override fun createFromParcel(source: Parcel): DateBox = DateBox(source)

            override fun newArray(size: Int): Array<DateBox?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDateTime(date)
    }
}
