/*
 * Parcels a placed order: the id, one OrderPrice, then the shipments and the applied coupons as
 * typed lists, in the order the private constructor reads them back. OrderShipment and CartCoupon
 * each parcel their own fields, so a whole order, with its nested prices, addresses and line
 * items, travels as a single Parcel.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A placed order: its number, prices, shipments and the coupons applied to it.
 */
class OrderDetail(
    val id: Long = 0,
    val price: OrderPrice = OrderPrice(),
    val shipments: List<OrderShipment> = emptyList(),
    val appliedCoupons: List<CartCoupon> = emptyList()) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readParcelable<OrderPrice>(OrderPrice::class.java.classLoader)!!,
        parcel.createTypedArrayList(OrderShipment.CREATOR)!!,
        parcel.createTypedArrayList(CartCoupon.CREATOR)!!)

    override fun toString(): String = "$id"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderDetail> {
            override fun createFromParcel(source: Parcel): OrderDetail = OrderDetail(source)

            override fun newArray(size: Int): Array<OrderDetail?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            // price is non-null, so the !! on the constructor's read holds for parcels written
            // here. Lists with no entries are written with size 0 and come back as empty lists,
            // not null.
            writeParcelable(price, 0)
            writeTypedList(shipments)
            writeTypedList(appliedCoupons)
        }
    }
}
