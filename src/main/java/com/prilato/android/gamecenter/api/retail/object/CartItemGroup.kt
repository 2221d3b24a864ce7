/*
 * Holds one group of cart line items with an id and a group type, and passes it through a Parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order: id, type, then
 * the typed list.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

class CartItemGroup(
        val id: Long = 0,
        val itemGroupType: Int = 0,
        val lineItems: List<CartLineItem> = emptyList()
) : Parcelable {

    /**
     * Scans lineItems in order and returns the first item whose id matches, or null when none
     * does, so with duplicate ids the earlier item wins.
     */
    fun findItem(itemId: Long): CartLineItem? {
        return lineItems.find { it.id == itemId }
    }

    override fun toString(): String {
        return lineItems.toString()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.id)
        dest.writeInt(this.itemGroupType)
        dest.writeTypedList(this.lineItems)
    }

    /**
     * The !! throws if the typed list reads back null.
     */
    private constructor(`in`: Parcel) : this(`in`.readLong(), `in`.readInt(), `in`.createTypedArrayList(CartLineItem.CREATOR)!!)

    companion object {
        // itemGroupType is a plain Int and is never checked against these values.
        const val TYPE_PURCHASE = 0
        const val TYPE_SAVED = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<CartItemGroup> {
            override fun createFromParcel(source: Parcel): CartItemGroup {
                return CartItemGroup(source)
            }

            override fun newArray(size: Int): Array<CartItemGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
