/*
 * Carries a shipment's delivery option, a physical-shipment flag and its line items, and writes
 * them to a Parcel in that order. The constructor's list argument is copied into a new ArrayList
 * in init, so lineItems is never null and later changes to the caller's list do not show here.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable
import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class CartShipment(
        val shipmentDeliveryMethod: ShippingDeliveryOption? = null,
        val isPhysicalShipment: Boolean = false,
        list: List<CartLineItem>? = null
) : Parcelable {

    /**
     * Exposed as a read-only List but created as an ArrayList so that init can cast and fill it;
     * it stays empty when list is null.
     */
    val lineItems: List<CartLineItem> = ArrayList()

    override fun toString(): String {
        return lineItems.toString()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The option may be null, and writeParcelable records that so readParcelable returns null
        // again.
        dest.writeParcelable(this.shipmentDeliveryMethod, 0)
        dest.writeBool(this.isPhysicalShipment)
        dest.writeTypedList(this.lineItems)
    }

    init {
        list?.let { (lineItems as ArrayList<CartLineItem>).addAll(it) }
    }

    /**
     * A null list read back here is allowed, because the list parameter accepts null and init then
     * skips the copy.
     */
    private constructor(`in`: Parcel) : this(
            `in`.readParcelable<ShippingDeliveryOption>(ShippingDeliveryOption::class.java.classLoader),
            `in`.readBool(),
            `in`.createTypedArrayList(CartLineItem.CREATOR)
    )

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<CartShipment> {
            override fun createFromParcel(source: Parcel): CartShipment {
                return CartShipment(source)
            }

            override fun newArray(size: Int): Array<CartShipment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
