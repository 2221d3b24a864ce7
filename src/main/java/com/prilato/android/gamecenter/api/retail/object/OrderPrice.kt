/*
 * Parcels six nullable PriceInfo lines as nested Parcelables. writeToParcel writes subtotal,
 * shipping, tax, total, product coupon and shipping coupon in that order, and the private
 * constructor reads them back in the same order. All six have the same type, so a swapped pair
 * would still read without error but would put amounts on the wrong lines.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * The price lines of a cart, an order or one shipment of it.
 */
class OrderPrice(
    val subtotal: PriceInfo? = null,
    val shipping: PriceInfo? = null,
    val tax: PriceInfo? = null,
    val total: PriceInfo? = null,
    val productCouponAmount: PriceInfo? = null,
    val shippingCouponAmount: PriceInfo? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readParcelable(PriceInfo::class.java.classLoader))

    /**
     * Shows only the total, which prints as "null" when it is missing, as it is in a default
     * OrderPrice().
     */
    override fun toString(): String = "$total"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderPrice> {
            override fun createFromParcel(source: Parcel): OrderPrice = OrderPrice(source)

            override fun newArray(size: Int): Array<OrderPrice?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeParcelable(subtotal, 0)
            writeParcelable(shipping, 0)
            writeParcelable(tax, 0)
            writeParcelable(total, 0)
            writeParcelable(productCouponAmount, 0)
            writeParcelable(shippingCouponAmount, 0)
        }
    }
}
