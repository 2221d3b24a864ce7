/*
 * OrderInfo holds one placed order: its id, order date, total, shipment-hold state and dates,
 * ordered products, physical-item flag and payment account. The constructor copies the products
 * into a list the object owns. Like OfferAction, the class is Parcelable, and writeToParcel and
 * CREATOR.createFromParcel must match field for field. DateTime values go through the readDateTime
 * and writeDateTime extensions.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class OrderInfo(
    val id: Long = 0L,
    val dateOrdered: DateTime = DateTime(0),
    val total: PriceInfo = PriceInfo(),
    val hasShipmentOnHold: Boolean = false,
    val shipmentOnHoldDate: DateTime? = null,
    val shipmentOnHoldUntil: DateTime? = null,
    list: List<Product>? = null,
    val hasPhysicalItems: Boolean = false,
    val paymentAccountId: Long = 0L
) : Parcelable {

    /**
     * The property is typed as a read-only List but is built as an ArrayList, and the cast in init
     * relies on that.
     */
    val orderedProducts: List<Product> = ArrayList()

    init {
        // A null list leaves orderedProducts empty. Otherwise its elements are copied, so later
        // additions to the caller's list do not show up here.
        if (list != null) {
            (orderedProducts as ArrayList<Product>).addAll(list)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeDateTime(dateOrdered)
        dest.writeParcelable(total, 0)
        dest.writeBool(hasShipmentOnHold)
        dest.writeDateTime(shipmentOnHoldDate)
        dest.writeDateTime(shipmentOnHoldUntil)
        // This pairs with createTypedArrayList(Product.CREATOR) on the read side.
        dest.writeTypedList(orderedProducts)
        dest.writeBool(hasPhysicalItems)
        dest.writeLong(paymentAccountId)
    }

    override fun describeContents(): Int {
        return 0;
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderInfo> {
            override fun createFromParcel(source: Parcel): OrderInfo {
                return OrderInfo(
                    source.readLong(),
                    source.readDateTime()!!,
                    source.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader)!!,
                    source.readBool(),
                    source.readDateTime(),
                    source.readDateTime(),
                    source.createTypedArrayList(Product.CREATOR),
                    source.readBool(),
                    source.readLong()
                )
            }

            override fun newArray(size: Int): Array<OrderInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
