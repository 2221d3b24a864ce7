package com.prilato.android.gamecenter.utility

import android.os.Parcel
import android.os.Parcelable

/**
 * A row of a paged list: its stable [id], its view [type] and, for object rows, the [obj] it shows.
 * Parcelable so a list can be kept in saved state.
 */
class ListItem<T : Parcelable>(val id: Long, val type: Int, val obj: T? = null) : Parcelable {
    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt(),
            parcel.readParcelable<Parcelable>(ListItem::class.java.classLoader) as T?)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeParcelable(obj, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ListItem<*>> {
        override fun createFromParcel(parcel: Parcel): ListItem<*> = ListItem<Parcelable>(parcel)

        override fun newArray(size: Int): Array<ListItem<*>?> = arrayOfNulls(size)
    }
}
