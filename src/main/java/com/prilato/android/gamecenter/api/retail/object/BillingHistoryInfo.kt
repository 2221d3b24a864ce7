/*
 * Holds one billing-history charge so it can move between Android components as a Parcel.
 * writeToParcel writes the date first, then the four strings, and the private constructor reads
 * them back in that same order. CREATOR is the hook Android calls to rebuild the object. The date
 * goes through the readDateTime and writeDateTime extensions rather than a plain Parcel call.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * One charge on the account's billing history; the amounts come formatted from the server.
 */
class BillingHistoryInfo(
    val dateEntered: DateTime? = null,
    val chargeDescription: String? = null,
    val transactionDescription: String? = null,
    val subtotalCharge: String? = null,
    val transactionCharge: String? = null) : Parcelable {

    /**
     * The four reads are all strings, so if two reads were swapped the parcel would still read
     * without error, but the values would land in the wrong fields.
     */
    private constructor(parcel: Parcel) : this(parcel.readDateTime(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString())

    override fun toString(): String = "$transactionDescription"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BillingHistoryInfo> {
            override fun createFromParcel(source: Parcel): BillingHistoryInfo = BillingHistoryInfo(source)

            override fun newArray(size: Int): Array<BillingHistoryInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDateTime(dateEntered)
        dest.writeString(chargeDescription)
        dest.writeString(transactionDescription)
        dest.writeString(subtotalCharge)
        dest.writeString(transactionCharge)
    }
}
