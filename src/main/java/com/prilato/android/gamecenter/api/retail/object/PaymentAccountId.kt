/*
 * Wraps a payment account id so it can go through a Parcel and be compared by value: the Parcel
 * holds only the one long, and equality and hashing both follow id alone.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * Names a saved payment account in a request (PaymentAccount.toAccountId()).
 */
class PaymentAccountId(val id: Long = 0) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readLong())

    /**
     * Equality rests only on id, so PaymentAccountId(42) equals any other PaymentAccountId(42),
     * and hashCode follows id to match.
     */
    override fun equals(other: Any?): Boolean = other is PaymentAccountId && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$id"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentAccountId> {
            override fun createFromParcel(source: Parcel): PaymentAccountId = PaymentAccountId(source)

            override fun newArray(size: Int): Array<PaymentAccountId?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
    }
}
