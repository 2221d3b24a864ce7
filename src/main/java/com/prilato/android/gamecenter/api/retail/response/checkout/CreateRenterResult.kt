/*
 * Carries a rental-membership outcome across Android components through Parcel. The parcel
 * constructor reads the four fields in exactly the order writeToParcel writes them: plan, trial
 * days, next billing date, error. Each Parcelable field is read with its own class's loader, and
 * DateTime goes through the readDateTime and writeDateTime extensions.
 */
package com.prilato.android.gamecenter.api.retail.response.checkout

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * The outcome of starting a rental membership along with an order: the plan and its free trial,
 * or failureError when the membership could not be started.
 */
class CreateRenterResult(
    val rentalPlan: RentalPlanInfo? = null,
    val freeTrialDays: Int = 0,
    val nextBillingDate: DateTime? = null,
    val failureError: APIError? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(RentalPlanInfo::class.java.classLoader),
        parcel.readInt(),
        parcel.readDateTime(),
        parcel.readParcelable(APIError::class.java.classLoader))

    override fun toString(): String = "$rentalPlan"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CreateRenterResult> {
            override fun createFromParcel(source: Parcel): CreateRenterResult = CreateRenterResult(source)

            override fun newArray(size: Int): Array<CreateRenterResult?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * A field added here must be read at the same position in the parcel constructor, or every
     * later field is read from the wrong place in the parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(rentalPlan, 0)
        dest.writeInt(freeTrialDays)
        dest.writeDateTime(nextBillingDate)
        dest.writeParcelable(failureError, 0)
    }
}
