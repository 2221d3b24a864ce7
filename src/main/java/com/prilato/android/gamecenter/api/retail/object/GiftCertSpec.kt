/*
 * Carries a gift certificate through a Parcel, from the buyer's choices to the values the server
 * fills in. writeToParcel writes all eleven fields in declaration order, and the private
 * constructor reads them in that same order, so a change to one side must also be made on the
 * other. price is a nested Parcelable that can be null, and isEmail travels as a byte.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A gift certificate: what the buyer chose (planType, recipient, sender, message) and, once the
 * server has it, its id, code, plan (months, titles out) and price.
 */
class GiftCertSpec(
    val id: Long = 0,
    val planType: Int = 0,
    val recipientName: String? = null,
    val isEmail: Boolean = false,
    val recipientEmail: String? = null,
    val senderName: String? = null,
    val message: String? = null,
    val code: String? = null,
    val numberOfMonths: Int = 0,
    val itemsAllowedOut: Int = 0,
    val price: PriceInfo? = null) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(PriceInfo::class.java.classLoader))

    /**
     * Shows only the code, which prints as "null" until a code is set.
     */
    override fun toString(): String = "$code"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GiftCertSpec> {
            override fun createFromParcel(source: Parcel): GiftCertSpec = GiftCertSpec(source)

            override fun newArray(size: Int): Array<GiftCertSpec?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeInt(planType)
            writeString(recipientName)
            // Writes isEmail as one byte, 1 or 0. The constructor rebuilds it by comparing that
            // byte against 0.
            writeByte(if (isEmail) 1 else 0)
            writeString(recipientEmail)
            writeString(senderName)
            writeString(message)
            writeString(code)
            writeInt(numberOfMonths)
            writeInt(itemsAllowedOut)
            writeParcelable(price, 0)
        }
    }
}
