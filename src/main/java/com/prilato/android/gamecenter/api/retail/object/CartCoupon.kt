/*
 * Carries a coupon through a Parcel so it can travel in an Intent or in saved state. writeToParcel
 * writes the eight fields in declaration order, and the private constructor, which CREATOR calls,
 * reads them back in that same order. amountApplied is nested as a Parcelable PriceInfo. The two
 * dates use the DateTime parcel extensions.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * A coupon: in the account's list (amount and expiry as the server words them) or applied to an
 * order (amountApplied).
 */
class CartCoupon(
    val id: Long = 0,
    val code: String? = null,
    val description: String? = null,
    val amount: String? = null,
    val amountApplied: PriceInfo? = null,
    val issueDate: DateTime? = null,
    val expires: String? = null,
    val redeemed: DateTime? = null) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readDateTime(),
        parcel.readString(),
        parcel.readDateTime())

    /**
     * Shows only the coupon code, and prints "null" when the code is null.
     */
    override fun toString(): String = "$code"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CartCoupon> {
            override fun createFromParcel(source: Parcel): CartCoupon = CartCoupon(source)

            override fun newArray(size: Int): Array<CartCoupon?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(code)
            writeString(description)
            writeString(amount)
            // Writes the PriceInfo, or a null marker when there is none. The constructor's
            // readParcelable then returns null for a coupon that has no applied amount.
            writeParcelable(amountApplied, 0)
            writeDateTime(issueDate)
            writeString(expires)
            writeDateTime(redeemed)
        }
    }
}
