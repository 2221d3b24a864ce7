package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * A renter's membership: the current plan, a change waiting for the next billing period, the
 * plans it can change to, its dates and the shipping center that serves it. promoteRegistration
 * is set for an account that should sign up rather than change a plan.
 */
class AccountSummary(
    val canReactivate: Boolean = false,
    val promoteRegistration: Boolean = false,
    val currentPlan: RentalPlanInfo? = null,
    val pendingRentalPlan: RentalPlanInfo? = null,
    val upgradePlans: List<RentalPlanInfo> = emptyList(),
    val downgradePlans: List<RentalPlanInfo> = emptyList(),
    val startDate: DateTime? = null,
    val nextBillingDate: DateTime? = null,
    val primaryShippingCenter: String? = null) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(RentalPlanInfo::class.java.classLoader),
        parcel.readParcelable(RentalPlanInfo::class.java.classLoader),
        parcel.createTypedArrayList(RentalPlanInfo.CREATOR)!!,
        parcel.createTypedArrayList(RentalPlanInfo.CREATOR)!!,
        parcel.readDateTime(),
        parcel.readDateTime(),
        parcel.readString())

    override fun toString(): String = "$currentPlan"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AccountSummary> {
            override fun createFromParcel(source: Parcel): AccountSummary = AccountSummary(source)

            override fun newArray(size: Int): Array<AccountSummary?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeByte(if (canReactivate) 1 else 0)
            writeByte(if (promoteRegistration) 1 else 0)
            writeParcelable(currentPlan, 0)
            writeParcelable(pendingRentalPlan, 0)
            writeTypedList(upgradePlans)
            writeTypedList(downgradePlans)
            writeDateTime(startDate)
            writeDateTime(nextBillingDate)
            writeString(primaryShippingCenter)
        }
    }
}
