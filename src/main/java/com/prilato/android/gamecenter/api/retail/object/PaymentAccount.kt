package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import java.util.Calendar

/**
 * A saved way to pay: a credit card (cardType 0 Amex, 1 Discover, 2 MasterCard, 3 Visa; last four
 * digits and expiry) or a PayPal account (name). accountType.value is "CreditCard" or "Paypal".
 */
class PaymentAccount(
    val id: Long = 0,
    val accountType: AccountType? = null,
    val cardType: Int = -1,
    val lastFourNumbers: String? = null,
    val expirationMonth: Int = 0,
    val expirationYear: Int = 0,
    val name: String? = null,
    val address: Address? = null) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readParcelable(AccountType::class.java.classLoader),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readParcelable(Address::class.java.classLoader))

    /** 1 for a credit card, 2 for PayPal, 0 for anything else. */
    val paymentAccountType: Int
        get() = when (accountType?.value) {
            TYPE_CREDIT_CARD -> 1
            TYPE_PAYPAL -> 2
            else -> 0
        }

    /** A card is expired once its expiry month has passed; a PayPal account never is. */
    val isExpired: Boolean
        get() {
            if (paymentAccountType != 1) return false
            val now = Calendar.getInstance()
            val year = now.get(Calendar.YEAR)
            return expirationYear < year || (expirationYear == year && expirationMonth < now.get(Calendar.MONTH) + 1)
        }

    fun toAccountId(): PaymentAccountId = PaymentAccountId(id)

    override fun toString(): String = "${accountType?.value} $id"

    /**
     * The kind of account, as the server names it.
     */
    class AccountType(val value: String? = null) : Parcelable {

        private constructor(parcel: Parcel) : this(parcel.readString())

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(value)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AccountType> {
                override fun createFromParcel(source: Parcel): AccountType = AccountType(source)

                override fun newArray(size: Int): Array<AccountType?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        const val TYPE_CREDIT_CARD = "CreditCard"
        const val TYPE_PAYPAL = "Paypal"

        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentAccount> {
            override fun createFromParcel(source: Parcel): PaymentAccount = PaymentAccount(source)

            override fun newArray(size: Int): Array<PaymentAccount?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeParcelable(accountType, 0)
            writeInt(cardType)
            writeString(lastFourNumbers)
            writeInt(expirationMonth)
            writeInt(expirationYear)
            writeString(name)
            writeParcelable(address, 0)
        }
    }
}
