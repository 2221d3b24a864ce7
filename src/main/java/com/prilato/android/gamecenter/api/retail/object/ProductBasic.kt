package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A product as product lists carry it: what a row shows and the offers its buttons act on.
 * Product adds the details of a product page.
 */
open class ProductBasic(
    val id: Long = 0,
    val title: String? = null,
    val productType: String? = null,
    val platformId: Int = 0,
    val releaseDate: DateBox? = null,
    val formattedReleaseDate: String? = null,
    val offerActions: List<OfferAction> = emptyList(),
    val isForSale: Boolean = false,
    val isForRent: Boolean = false,
    val isKeepable: Boolean = false,
    val hasDiscOnlyOffers: Boolean = false,
    val priceLabelUsed: String? = null,
    val priceLabelKeep: String? = null) : Parcelable {

    /**
     * Must read in the order writeToParcel writes; Product reads these first, then its own.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readParcelable(DateBox::class.java.classLoader),
        parcel.readString(),
        parcel.createTypedArrayList(OfferAction.CREATOR)!!,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString())

    val placeholderResource: Int
        get() = Platform.boxArtPlaceholder(platformId)

    /** The offer of the type; a "UsedPurchase" request takes a plain purchase only when there is no used one. */
    fun findOffer(type: String): OfferAction? =
        offerActions.firstOrNull { it.offerActionType == type } ?: offerActions.firstOrNull { it.isOfType(type) }

    fun findUsedOffer(): OfferAction? = findOffer(OfferAction.TYPE_USED_PURCHASE)

    // Two products are the same when their ids match.
    override fun equals(other: Any?): Boolean = other is ProductBasic && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "$title"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(title)
            writeString(productType)
            writeInt(platformId)
            writeParcelable(releaseDate, 0)
            writeString(formattedReleaseDate)
            writeTypedList(offerActions)
            writeByte(if (isForSale) 1 else 0)
            writeByte(if (isForRent) 1 else 0)
            writeByte(if (isKeepable) 1 else 0)
            writeByte(if (hasDiscOnlyOffers) 1 else 0)
            writeString(priceLabelUsed)
            writeString(priceLabelKeep)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductBasic> {
            override fun createFromParcel(source: Parcel): ProductBasic = ProductBasic(source)

            override fun newArray(size: Int): Array<ProductBasic?> = arrayOfNulls(size)
        }
    }
}
