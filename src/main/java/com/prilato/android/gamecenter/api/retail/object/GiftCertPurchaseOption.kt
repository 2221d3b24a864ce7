package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A gift certificate that can be bought: months of a plan with itemsAllowedOut titles out, its
 * price and the discount shown beside it. typeId is sent back as the spec's planType.
 */
class GiftCertPurchaseOption(
    val typeId: Int = 0,
    val itemsAllowedOut: Int = 0,
    val months: Int = 0,
    val price: PriceInfo? = null,
    val displayedDiscount: String? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt(),
        parcel.readParcelable(PriceInfo::class.java.classLoader), parcel.readString())

    override fun toString(): String = "$months x $itemsAllowedOut"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GiftCertPurchaseOption> {
            override fun createFromParcel(source: Parcel): GiftCertPurchaseOption = GiftCertPurchaseOption(source)

            override fun newArray(size: Int): Array<GiftCertPurchaseOption?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(typeId)
        dest.writeInt(itemsAllowedOut)
        dest.writeInt(months)
        dest.writeParcelable(price, 0)
        dest.writeString(displayedDiscount)
    }
}
