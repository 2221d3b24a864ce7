/*
 * Holds one product review and moves it through a Parcel. The private constructor reads the nine
 * values in the order writeToParcel writes them, and CREATOR rebuilds a review from that stream.
 * Both dates go through the readDateTime and writeDateTime extensions.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * A user's review of a product, with how many readers found it helpful or not.
 */
class Review(
    val id: Long = 0,
    val reviewTitle: String? = null,
    val reviewBody: String? = null,
    val userRatingScore: Int = 0,
    val reviewerName: String? = null,
    val reviewerMemberSinceDate: DateTime? = null,
    val dateCreated: DateTime = DateTime(0),
    val countHelpful: Int = 0,
    val countNotHelpful: Int = 0) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readDateTime(),
        parcel.readDateTime()!!,
        parcel.readInt(),
        parcel.readInt())

    override fun toString(): String = "$reviewTitle"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Review> {
            override fun createFromParcel(source: Parcel): Review = Review(source)

            override fun newArray(size: Int): Array<Review?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(reviewTitle)
            writeString(reviewBody)
            writeInt(userRatingScore)
            writeString(reviewerName)
            writeDateTime(reviewerMemberSinceDate)
            // dateCreated is non-nullable and defaults to DateTime(0), so it is always written as
            // a value. That is what lets the constructor read it back with !!, unlike the nullable
            // reviewerMemberSinceDate before it.
            writeDateTime(dateCreated)
            // The two counts are read in this same order, helpful first; swapping them on one side
            // alone would exchange them silently.
            writeInt(countHelpful)
            writeInt(countNotHelpful)
        }
    }
}
