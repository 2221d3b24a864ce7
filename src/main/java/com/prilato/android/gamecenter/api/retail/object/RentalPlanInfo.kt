/*
 * Carries a rental plan's summary data (how many items may be out at once, the name, the
 * description, the monthly cost and two plan flags) and packs it into an Android Parcel. The
 * private Parcel constructor, used by CREATOR, must read the values in the same order that
 * writeToParcel writes them.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class RentalPlanInfo(
    val id: Long = 0,
    val itemsAllowedOut: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val monthlyCost: Float = 0f,
    val includesMovies: Boolean = false,
    val isFamilyPlan: Boolean = false): Parcelable {

    private constructor(parcel: Parcel): this(parcel.readLong(), parcel.readInt(), parcel.readString(), parcel.readString(),
            parcel.readFloat(), parcel.readBool(), parcel.readBool())

    override fun describeContents(): Int = 0

    /**
     * Yields the text "null" when name is null.
     */
    override fun toString(): String = "$name"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RentalPlanInfo> {
            override fun createFromParcel(source: Parcel): RentalPlanInfo = RentalPlanInfo(source)

            override fun newArray(size: Int): Array<RentalPlanInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeInt(itemsAllowedOut)
            writeString(name)
            writeString(description)
            writeFloat(monthlyCost)
            // The two flags go through the writeBool extension and are read back by readBool in
            // the same sequence, so includesMovies must stay ahead of isFamilyPlan on both sides.
            writeBool(includesMovies)
            writeBool(isFamilyPlan)
        }
    }
}
