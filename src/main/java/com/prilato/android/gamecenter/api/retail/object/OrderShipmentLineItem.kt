/*
 * Carries one shipped product with its price through a Parcel. The private Parcel constructor
 * reads the product, the price and the packaging flag in the order writeToParcel writes them, and
 * CREATOR rebuilds an item through that constructor.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * One product in a shipment of a placed order.
 */
class OrderShipmentLineItem(
    val product: ProductBasic? = null,
    val price: PriceInfo? = null,
    val excludesPackaging: Boolean = false) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(ProductBasic::class.java.classLoader),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readByte() != 0.toByte())

    override fun toString(): String = "$product"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderShipmentLineItem> {
            override fun createFromParcel(source: Parcel): OrderShipmentLineItem = OrderShipmentLineItem(source)

            override fun newArray(size: Int): Array<OrderShipmentLineItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(product, 0)
        dest.writeParcelable(price, 0)
        // The flag goes out as one byte, 1 or 0, and the constructor reads any nonzero byte back
        // as true.
        dest.writeByte(if (excludesPackaging) 1 else 0)
    }
}
