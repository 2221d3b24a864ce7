/*
 * Describes a shipping choice with its price and moves it through a Parcel, reading id, name,
 * description and the nested PriceInfo in the order writeToParcel writes them.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A way an order can be shipped, with what it costs.
 */
class ShippingDeliveryOption(
    val id: Long = 0,
    val name: String? = null,
    val description: String? = null,
    val netPrice: PriceInfo? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString(), parcel.readString(),
        parcel.readParcelable(PriceInfo::class.java.classLoader))

    // Two options are the same when their ids match.
    override fun equals(other: Any?): Boolean = other is ShippingDeliveryOption && other.id == id

    /**
     * Hashing follows id alone to agree with equals, so two options with the same id but different
     * prices count as one in a set or as a map key.
     */
    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$name"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShippingDeliveryOption> {
            override fun createFromParcel(source: Parcel): ShippingDeliveryOption = ShippingDeliveryOption(source)

            override fun newArray(size: Int): Array<ShippingDeliveryOption?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(description)
        // netPrice, which may be null, goes last as a nested parcelable.
        dest.writeParcelable(netPrice, 0)
    }
}
