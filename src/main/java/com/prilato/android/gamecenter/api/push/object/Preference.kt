/*
 * Holds one notification preference so it can be passed between components as a Parcelable. The
 * private Parcel constructor reads back the four fields that writeToParcel writes, in the same
 * order, with isEnabled stored as a byte. isEnabled is the only field that can change after
 * construction.
 */
package com.prilato.android.gamecenter.api.push.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * One kind of push notification the user can switch on or off; typeUri names the kind
 * ("gf://notifications/<type>/").
 */
class Preference(
    val title: String? = null,
    val typeUri: String = "",
    val displayCategory: Int = 0,
    var isEnabled: Boolean = false) : Parcelable {

    /**
     * typeUri is read with !!, matching its non-null write. The enabled byte, 1 or 0, is compared
     * with 0.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString()!!, parcel.readInt(),
        parcel.readByte() != 0.toByte())

    /**
     * Gives the title, or the text "null" when there is none.
     */
    override fun toString(): String = "$title"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Preference> {
            override fun createFromParcel(source: Parcel): Preference = Preference(source)

            override fun newArray(size: Int): Array<Preference?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(typeUri)
        dest.writeInt(displayCategory)
        dest.writeByte(if (isEnabled) 1 else 0)
    }
}
