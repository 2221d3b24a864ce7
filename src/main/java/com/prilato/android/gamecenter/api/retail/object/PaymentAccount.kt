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
        parcel.readString()?.let { AccountType.valueOf(it) },
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readParcelable(Address::class.java.classLoader))

    /** 1 for a credit card, 2 for PayPal, 0 for anything else. */
    val paymentAccountType: Int
        get() = when (accountType) {
            AccountType.CreditCard -> 1
            AccountType.Paypal -> 2
            null -> 0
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

    override fun toString(): String = "$accountType $id"

    /**
     * The kind of account; the server sends its name ("CreditCard", "Paypal"), value is the same.
     */
    enum class AccountType(val value: String) {
        CreditCard("CreditCard"),
        Paypal("Paypal")
    }

    companion object {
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
            writeString(accountType?.name)
            writeInt(cardType)
            writeString(lastFourNumbers)
            writeInt(expirationMonth)
            writeInt(expirationYear)
            writeString(name)
            writeParcelable(address, 0)
        }
    }
}
