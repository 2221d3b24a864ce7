package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.Config

/**
 * A product as product lists carry it: what a row shows and the offers its buttons act on.
 * Product adds the details of a product page.
 */
open class ProductBasic(
    val id: Long = 0,
    val title: String? = null,
    val platformId: Int = 0,
    val releaseDate: DateBox? = null,
    val offerActions: List<OfferAction> = emptyList()) : Parcelable {

    /**
     * Must read in the order writeToParcel writes; Product reads these first, then its own.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readParcelable(DateBox::class.java.classLoader),
        parcel.createTypedArrayList(OfferAction.CREATOR)!!)

    /** "ConsoleGame" or "Movie", as the startup settings file the platform; null if unknown. */
    val productType: String?
        get() = Config.startup.getPlatformProductType(platformId)

    val placeholderResource: Int
        get() = Platform.boxArtPlaceholder(platformId)

    /** The release date as M/d/yyyy, or null when there is none. */
    val formattedReleaseDate: String?
        get() = releaseDate?.date?.toString(RELEASE_DATE_FORMAT)

    /** The first offer of the type; a "UsedPurchase" request also takes a plain purchase. */
    fun findOffer(type: String): OfferAction? = offerActions.firstOrNull { it.isOfType(type) }

    fun findUsedOffer(): OfferAction? = findOffer(OfferAction.TYPE_USED_PURCHASE)

    val isForSale: Boolean
        get() = findUsedOffer() != null

    val isForRent: Boolean
        get() = findOffer(OfferAction.TYPE_RENT) != null

    val isKeepable: Boolean
        get() = findOffer(OfferAction.TYPE_KEEP) != null

    /** True when an offer sells the disc without its case and booklet. */
    val hasDiscOnlyOffers: Boolean
        get() = offerActions.any { it.excludesPackaging }

    val priceLabelUsed: String?
        get() = findUsedOffer()?.purchasePrice?.amountWithCurrency

    val priceLabelKeep: String?
        get() = findOffer(OfferAction.TYPE_KEEP)?.purchasePrice?.amountWithCurrency

    // Two products are the same when their ids match.
    override fun equals(other: Any?): Boolean = other is ProductBasic && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$title"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(title)
            writeInt(platformId)
            writeParcelable(releaseDate, 0)
            writeTypedList(offerActions)
        }
    }

    companion object {
        private const val RELEASE_DATE_FORMAT = "M/d/yyyy"

        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductBasic> {
            override fun createFromParcel(source: Parcel): ProductBasic = ProductBasic(source)

            override fun newArray(size: Int): Array<ProductBasic?> = arrayOfNulls(size)
        }
    }
}
