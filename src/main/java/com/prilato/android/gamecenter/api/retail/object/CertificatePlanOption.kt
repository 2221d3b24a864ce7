package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * The plan a gift certificate pays for: numberOfMonths of a plan with itemsAllowedOut titles out.
 * code is the certificate code. The server also sends it as the content of a redemption error.
 */
class CertificatePlanOption(
    code: String? = null,
    itemsAllowedOut: Int = 0,
    description: String? = null,
    val numberOfMonths: Int = 0
) : MembershipOption(code, itemsAllowedOut, description) {

    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt(), parcel.readString(),
        parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeInt(itemsAllowedOut)
        dest.writeString(description)
        dest.writeInt(numberOfMonths)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CertificatePlanOption> {
            override fun createFromParcel(source: Parcel): CertificatePlanOption = CertificatePlanOption(source)

            override fun newArray(size: Int): Array<CertificatePlanOption?> = arrayOfNulls(size)
        }
    }
}
