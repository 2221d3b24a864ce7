package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * What api/paymentAccount/add stores: a card from the hosted card form (creditCardToken), or a
 * PayPal agreement (paypalToken). accountId names the account being replaced, if any; location
 * says where the card was entered ("Checkout").
 */
class PaymentAccountSpec(
    val creditCardToken: CreditCardToken? = null,
    val accountId: Long? = null,
    val saveCard: Boolean? = null,
    val isDefault: Boolean? = null,
    val location: String? = null,
    val paypalToken: String? = null) {

    /**
     * The hosted card form's result: its uid and the order abstraction id it was entered for.
     */
    class CreditCardToken(
        val uid: String = "",
        val orderAbstractionId: Long = 0) : Parcelable {

        private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readLong())

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(uid)
            dest.writeLong(orderAbstractionId)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CreditCardToken> {
                override fun createFromParcel(source: Parcel): CreditCardToken = CreditCardToken(source)

                override fun newArray(size: Int): Array<CreditCardToken?> = arrayOfNulls(size)
            }
        }
    }
}
