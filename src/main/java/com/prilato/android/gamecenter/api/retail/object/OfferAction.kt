/*
 * OfferAction describes one way to acquire a retail item: its offer type, the purchase price and
 * the price it dropped from, availability, a packaging flag and a SKU id. isOfType compares the
 * stored type against a requested one. The class crosses process or component boundaries as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class OfferAction(
    val id: Long = 0L,
    val offerActionType: String? = null,
    val purchasePrice: PriceInfo? = null,
    val priceDroppedFrom: PriceInfo? = null,
    val availability: String? = null,
    val excludesPackaging: Boolean = false,
    val skuId: Long = 0L
) : Parcelable {

    // A plain purchase offer also satisfies a request for a used purchase.
    fun isOfType(type: String): Boolean {
        // The match only works one way: an offer typed "Purchase" passes isOfType("UsedPurchase"),
        // but an offer typed "UsedPurchase" fails isOfType("Purchase"). A null offerActionType
        // never matches.
        return type == offerActionType || (type == TYPE_USED_PURCHASE && offerActionType == TYPE_PURCHASE)
    }

    override fun toString(): String {
        // When offerActionType is null, the string template produces the text "null".
        return "$offerActionType"
    }

    companion object {
        const val TYPE_PURCHASE: String = "Purchase"
        const val TYPE_PREORDER: String = "PreOrder"
        const val TYPE_RENT: String = "Rent"
        const val TYPE_KEEP: String = "Keep"
        const val TYPE_USED_PURCHASE: String = "UsedPurchase"

        @JvmField
        val CREATOR: Parcelable.Creator<OfferAction> = object : Parcelable.Creator<OfferAction> {
            override fun createFromParcel(source: Parcel): OfferAction {
                // The arguments are read positionally, in exactly the order writeToParcel writes
                // them, so swapping either side corrupts every later field.
                return OfferAction(
                    source.readLong(),
                    source.readString(),
                    source.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader),
                    source.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader),
                    source.readString(),
                    source.readBool(),
                    source.readLong()
                )
            }

            override fun newArray(size: Int): Array<OfferAction?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(offerActionType)
        // Nested PriceInfo values are written with flags 0 whatever flags this call received, and
        // they may be null.
        dest.writeParcelable(purchasePrice, 0)
        dest.writeParcelable(priceDroppedFrom, 0)
        dest.writeString(availability)
        dest.writeBool(excludesPackaging)
        dest.writeLong(skuId)
    }
}
