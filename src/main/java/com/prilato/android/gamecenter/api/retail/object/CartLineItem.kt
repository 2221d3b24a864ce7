/*
 * Lets a cart line travel through a Parcel. writeToParcel writes the fields in declaration order,
 * and the private constructor, reached through CREATOR, reads them back in the same order. product
 * and totalPrice are nested Parcelables that may be null. The Boolean excludesPackaging goes over
 * as a single byte.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * One product in the cart. quantityLimit is how many can be bought; below 1 the product is out of
 * stock.
 */
class CartLineItem(
    val id: Long = 0,
    val product: ProductBasic? = null,
    val quantity: Int = 0,
    val quantityLimit: Int = 0,
    val totalPrice: PriceInfo? = null,
    val percentDiscounted: Float = 0f,
    val excludesPackaging: Boolean = false) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readParcelable(ProductBasic::class.java.classLoader),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readFloat(),
        parcel.readByte() != 0.toByte())

    /**
     * Joins the product's own text with the quantity, so a quantity of 2 ends in "x2". A null
     * product prints as "null".
     */
    override fun toString(): String = "$product x$quantity"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CartLineItem> {
            override fun createFromParcel(source: Parcel): CartLineItem = CartLineItem(source)

            override fun newArray(size: Int): Array<CartLineItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeParcelable(product, 0)
            writeInt(quantity)
            writeInt(quantityLimit)
            writeParcelable(totalPrice, 0)
            writeFloat(percentDiscounted)
            // Writes 1 for true and 0 for false. The constructor treats any non-zero byte as true.
            writeByte(if (excludesPackaging) 1 else 0)
        }
    }
}
