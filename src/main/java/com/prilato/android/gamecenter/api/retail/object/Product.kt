package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A product with its platform and ratings, as the product page and the queue carry it. The
 * ratings come as the text to show ("4.5", "87").
 */
class Product(
    id: Long = 0,
    title: String? = null,
    productType: String? = null,
    platformId: Int = 0,
    releaseDate: DateBox? = null,
    formattedReleaseDate: String? = null,
    offerActions: List<OfferAction> = emptyList(),
    isForSale: Boolean = false,
    isForRent: Boolean = false,
    isKeepable: Boolean = false,
    hasDiscOnlyOffers: Boolean = false,
    priceLabelUsed: String? = null,
    priceLabelKeep: String? = null,
    val platform: Platform? = null,
    val hasUserRatings: Boolean = false,
    val userRating: String? = null,
    val hasCriticRatings: Boolean = false,
    val criticRating: String? = null
) : ProductBasic(id, title, productType, platformId, releaseDate, formattedReleaseDate, offerActions, isForSale,
    isForRent, isKeepable, hasDiscOnlyOffers, priceLabelUsed, priceLabelKeep) {

    /**
     * ProductBasic's fields first, then this class's, in writeToParcel's order.
     */
    private constructor(parcel: Parcel, basic: ProductBasic = ProductBasic.CREATOR.createFromParcel(parcel)) : this(
        basic.id, basic.title, basic.productType, basic.platformId, basic.releaseDate, basic.formattedReleaseDate,
        basic.offerActions, basic.isForSale, basic.isForRent, basic.isKeepable, basic.hasDiscOnlyOffers,
        basic.priceLabelUsed, basic.priceLabelKeep,
        parcel.readParcelable(Platform::class.java.classLoader),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(platform, 0)
        dest.writeByte(if (hasUserRatings) 1 else 0)
        dest.writeString(userRating)
        dest.writeByte(if (hasCriticRatings) 1 else 0)
        dest.writeString(criticRating)
    }

    /**
     * A rating summary; totalCount is how many ratings it is drawn from.
     */
    class RatingIndexSummary(val totalCount: Int = 0)

    /**
     * How a merchandising display presents a product.
     */
    class Design

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Product> {
            override fun createFromParcel(source: Parcel): Product = Product(source)

            override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
        }
    }
}
