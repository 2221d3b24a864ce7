package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A notice the server attaches to a session, a cart or a payment page.
 */
class Bulletin(
    val id: Long = 0,
    val message: String? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString())

    // Bulletins are compared by id (SessionManager compares the lists to flag a change).
    override fun equals(other: Any?): Boolean = other is Bulletin && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$message"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Bulletin> {
            override fun createFromParcel(source: Parcel): Bulletin = Bulletin(source)

            override fun newArray(size: Int): Array<Bulletin?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(message)
    }
}
