package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import java.util.Locale

/**
 * A price: the number and the text the server formats for it ("$4.99"). Without that text (a price
 * built here from a bare amount) the amount is formatted in US dollars, as the server does.
 */
class PriceInfo(
    val amount: Float = 0f,
    amountWithCurrency: String? = null) : Parcelable {

    val amountWithCurrency: String? = amountWithCurrency
        get() = field ?: String.format(Locale.US, "$%.02f", amount)

    private constructor(parcel: Parcel) : this(parcel.readFloat(), parcel.readString())

    override fun toString(): String = "$amountWithCurrency"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PriceInfo> {
            override fun createFromParcel(source: Parcel): PriceInfo = PriceInfo(source)

            override fun newArray(size: Int): Array<PriceInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(amount)
        dest.writeString(amountWithCurrency)
    }
}
