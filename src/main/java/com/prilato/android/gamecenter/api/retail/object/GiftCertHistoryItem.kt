/*
 * Parcels one purchased gift certificate. writeToParcel writes the id, months, price, status text
 * and print flag in that order, and the private constructor, called through CREATOR, reads them
 * back in the same order.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A gift certificate the customer bought, as the purchase history lists it.
 */
class GiftCertHistoryItem(
    val id: Long = 0,
    val numberOfMonths: Int = 0,
    val price: PriceInfo? = null,
    val statusText: String? = null,
    val canPrint: Boolean = false) : Parcelable {

    /**
     * price may be null, because readParcelable returns null for the null marker that
     * writeParcelable leaves. canPrint comes back as true for any non-zero byte.
     */
    private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt(),
        parcel.readParcelable(PriceInfo::class.java.classLoader), parcel.readString(), parcel.readByte() != 0.toByte())

    override fun toString(): String = "$id"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GiftCertHistoryItem> {
            override fun createFromParcel(source: Parcel): GiftCertHistoryItem = GiftCertHistoryItem(source)

            override fun newArray(size: Int): Array<GiftCertHistoryItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(numberOfMonths)
        dest.writeParcelable(price, 0)
        dest.writeString(statusText)
        dest.writeByte(if (canPrint) 1 else 0)
    }
}
