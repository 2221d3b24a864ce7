/*
 * Holds one server-given choice and moves it between Android components through Parcel; the parcel
 * constructor reads the two strings in the same order writeToParcel writes them, key then value.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A choice in a server-given list: key is sent back, value is shown.
 */
class StringKeyValuePair(
    val key: String? = null,
    val value: String? = null) : Parcelable {

    /**
     * Reads key before value; swapping the order on either side would exchange the two fields.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun toString(): String = "$value"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StringKeyValuePair> {
            override fun createFromParcel(source: Parcel): StringKeyValuePair = StringKeyValuePair(source)

            override fun newArray(size: Int): Array<StringKeyValuePair?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(value)
    }
}
