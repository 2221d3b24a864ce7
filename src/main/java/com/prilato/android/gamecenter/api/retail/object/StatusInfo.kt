/*
 * Carries a numeric status code and an optional name between Android components as a Parcelable.
 * writeToParcel writes the int and then the string, and the private parcel constructor reads them
 * back in that same order, so both must change together.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class StatusInfo(val status: Int = 0,
                 val statusName: String?) : Parcelable {

    companion object {

        /**
         * The codes are not one contiguous range: 20, 21 and 101 sit outside the 0 to 10 run.
         */
        const val STATUS_PARTIAL = 0
        const val STATUS_ACTIVE = 1
        const val STATUS_SUSPENDED = 2
        const val STATUS_FRAUD = 3
        const val STATUS_CANCELED = 4
        const val STATUS_HOLD = 5
        const val STATUS_SYSTEM_FAILURE = 6
        const val STATUS_MANUAL_HOLD = 7
        const val STATUS_MANUAL_CLOSE = 8
        const val STATUS_SUSPENDED_CC = 9
        const val STATUS_CC_FRAUD = 10
        const val STATUS_CHARGE_ACTIVE = 101
        const val STATUS_CLOSED_LOSS = 20
        const val STATUS_CLOSED_NO_SERVICE = 21

        @JvmField
        val CREATOR: Parcelable.Creator<StatusInfo> = object : Parcelable.Creator<StatusInfo> {
            override fun createFromParcel(source: Parcel): StatusInfo {
                return StatusInfo(source)
            }

            override fun newArray(size: Int): Array<StatusInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status)
        dest.writeString(statusName)
    }

    /**
     * Reached only through CREATOR.
     */
    private constructor(source: Parcel) : this(source.readInt(), source.readString())
}
