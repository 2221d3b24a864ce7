/*
 * Describes a prepaid plan and moves it through a Parcel. code, itemsAllowedOut and description
 * are passed up to MembershipOption, but writeToParcel writes them itself, mixed in with this
 * class's own fields. The private constructor must therefore read the same twelve values in the
 * same order. AdditionalDiscount is a nested parcelable that fills the last slot of that sequence.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A plan paid for a number of months ahead. additionalDiscount, when present, adds free months.
 */
class PrepaidMembershipOption(
    val id: Long = 0,
    code: String? = null,
    itemsAllowedOut: Int = 0,
    val numberOfMonths: Int = 0,
    val normalMonthlyBillingPrice: PriceInfo = PriceInfo(),
    val totalPurchasePrice: PriceInfo? = null,
    description: String? = null,
    val percentageSavings: Int = 0,
    val includesMovies: Boolean = false,
    val isFamilyPlan: Boolean = false,
    val isDefault: Boolean = false,
    val additionalDiscount: AdditionalDiscount? = null
) : MembershipOption(code, itemsAllowedOut, description) {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader)!!,
        parcel.readParcelable(PriceInfo::class.java.classLoader),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(AdditionalDiscount::class.java.classLoader))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(code)
            writeInt(itemsAllowedOut)
            writeInt(numberOfMonths)
            // normalMonthlyBillingPrice is non-nullable, so it is always written here as a value,
            // which is what lets the constructor read it back with !!.
            writeParcelable(normalMonthlyBillingPrice, 0)
            writeParcelable(totalPurchasePrice, 0)
            writeString(description)
            writeInt(percentageSavings)
            // Each flag goes out as one byte, 1 or 0, and reads back true for any nonzero byte;
            // the three flags must keep this order on both sides.
            writeByte(if (includesMovies) 1 else 0)
            writeByte(if (isFamilyPlan) 1 else 0)
            writeByte(if (isDefault) 1 else 0)
            writeParcelable(additionalDiscount, 0)
        }
    }

    /**
     * Extra months given with the plan, under a name shown in place of the price.
     */
    class AdditionalDiscount(
        val name: String? = null,
        val numberOfMonths: Int = 0) : Parcelable {

        private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt())

        /**
         * Shows the discount's name; when name is null, the string template prints the text null.
         */
        override fun toString(): String = "$name"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            // numberOfMonths follows name, matching the nested constructor's read order;
            // reordering one side alone would mix up the string and int slots.
            dest.writeInt(numberOfMonths)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<AdditionalDiscount> {
                override fun createFromParcel(source: Parcel): AdditionalDiscount = AdditionalDiscount(source)

                override fun newArray(size: Int): Array<AdditionalDiscount?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PrepaidMembershipOption> {
            override fun createFromParcel(source: Parcel): PrepaidMembershipOption = PrepaidMembershipOption(source)

            override fun newArray(size: Int): Array<PrepaidMembershipOption?> = arrayOfNulls(size)
        }
    }
}
