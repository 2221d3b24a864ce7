package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import java.util.Locale

/**
 * A product with its platform and ratings, as the product page and the queue carry it.
 */
class Product(
    id: Long = 0,
    title: String? = null,
    platformId: Int = 0,
    releaseDate: DateBox? = null,
    offerActions: List<OfferAction> = emptyList(),
    val platform: Platform? = null,
    val userRatings: RatingIndexSummary? = null,
    val criticRatings: RatingIndexSummary? = null
) : ProductBasic(id, title, platformId, releaseDate, offerActions) {

    /**
     * ProductBasic's fields first, then this class's, in writeToParcel's order.
     */
    private constructor(parcel: Parcel, basic: ProductBasic = ProductBasic.CREATOR.createFromParcel(parcel)) : this(
        basic.id, basic.title, basic.platformId, basic.releaseDate, basic.offerActions,
        parcel.readParcelable(Platform::class.java.classLoader),
        parcel.readParcelable(RatingIndexSummary::class.java.classLoader),
        parcel.readParcelable(RatingIndexSummary::class.java.classLoader))

    val hasUserRatings: Boolean
        get() = (userRatings?.totalCount ?: 0) > 0

    val hasCriticRatings: Boolean
        get() = (criticRatings?.totalCount ?: 0) > 0

    /** The average user score with one decimal ("4.5"), or null without ratings. */
    val userRating: String?
        get() = userRatings?.takeIf { hasUserRatings }?.let { String.format(Locale.US, "%.1f", it.average) }

    /** The critics' score as a whole number ("87"), or null without ratings. */
    val criticRating: String?
        get() = criticRatings?.takeIf { hasCriticRatings }?.let { String.format(Locale.US, "%.0f", it.average) }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(platform, 0)
        dest.writeParcelable(userRatings, 0)
        dest.writeParcelable(criticRatings, 0)
    }

    /**
     * A score summary: the average and how many ratings it is drawn from.
     */
    class RatingIndexSummary(
        val average: Float = 0f,
        val totalCount: Int = 0) : Parcelable {

        private constructor(parcel: Parcel) : this(parcel.readFloat(), parcel.readInt())

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeFloat(average)
            dest.writeInt(totalCount)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RatingIndexSummary> {
                override fun createFromParcel(source: Parcel): RatingIndexSummary = RatingIndexSummary(source)

                override fun newArray(size: Int): Array<RatingIndexSummary?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * How a merchandising display presents a product.
     */
    class Design(
        val imageUrl: String? = null)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Product> {
            override fun createFromParcel(source: Parcel): Product = Product(source)

            override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
        }
    }
}
