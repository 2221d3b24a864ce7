package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * One shipment of a placed order: how and where it goes, what it holds and what it costs. A
 * shipment that isn't physical is delivered without a parcel.
 */
class OrderShipment(
    val shippingDeliveryMethod: ShippingDeliveryOption? = null,
    val isPhysicalShipment: Boolean = false,
    val shippingAddress: Address? = null,
    val price: OrderPrice = OrderPrice(),
    val lineItems: List<OrderShipmentLineItem> = emptyList()) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(ShippingDeliveryOption::class.java.classLoader),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(Address::class.java.classLoader),
        parcel.readParcelable<OrderPrice>(OrderPrice::class.java.classLoader)!!,
        parcel.createTypedArrayList(OrderShipmentLineItem.CREATOR)!!)

    override fun toString(): String = lineItems.toString()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderShipment> {
            override fun createFromParcel(source: Parcel): OrderShipment = OrderShipment(source)

            override fun newArray(size: Int): Array<OrderShipment?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeParcelable(shippingDeliveryMethod, 0)
            writeByte(if (isPhysicalShipment) 1 else 0)
            writeParcelable(shippingAddress, 0)
            writeParcelable(price, 0)
            writeTypedList(lineItems)
        }
    }
}
