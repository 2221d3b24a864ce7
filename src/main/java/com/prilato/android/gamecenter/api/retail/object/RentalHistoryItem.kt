/*
 * Holds one past rental and moves it through a Parcel. The private constructor reads the product,
 * the status, the two dates through the readDateTime extension and the shipping center, in the
 * order writeToParcel writes them. The sent and returned dates fill slots of the same kind, so
 * swapping them on one side alone would go unnoticed.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * A title the renter had out: when it was sent and returned, from which shipping center, and its
 * status ("Returned", ...).
 */
class RentalHistoryItem(
    val product: ProductBasic? = null,
    val status: String? = null,
    val dateSent: DateTime? = null,
    val dateReturned: DateTime? = null,
    val shippingCenter: String? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readParcelable(ProductBasic::class.java.classLoader),
        parcel.readString(), parcel.readDateTime(), parcel.readDateTime(), parcel.readString())

    /**
     * Shows the product's own toString, or the text null when there is no product.
     */
    override fun toString(): String = "$product"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RentalHistoryItem> {
            override fun createFromParcel(source: Parcel): RentalHistoryItem = RentalHistoryItem(source)

            override fun newArray(size: Int): Array<RentalHistoryItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(product, 0)
        dest.writeString(status)
        dest.writeDateTime(dateSent)
        dest.writeDateTime(dateReturned)
        dest.writeString(shippingCenter)
    }
}
