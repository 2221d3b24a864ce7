/*
 * Holds a reduced product record that can travel between Android components as a Parcelable, and
 * can be widened into a full Product through asProduct. Equality and hashing use id alone, so two
 * instances with the same id but different titles or flags count as equal.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.utility.DateTime

import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class ProductLite(
    val id: Long = 0,
    val title: String? = null,
    val releaseDate: DateBox? = null,
    val isRentable: Boolean = false,
    val isFollowed: Boolean = false,
    val platformId: Int = 0) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on only
     * one side misreads every later field.
     */
    private constructor(parcel: Parcel): this(parcel.readLong(), parcel.readString(), parcel.readParcelable(DateBox::class.java.classLoader),
            parcel.readBool(), parcel.readBool(), parcel.readInt())

    /**
     * Fields not passed here keep Product's own defaults, and the platform is looked up from
     * platformId.
     */
    fun asProduct(): Product = Product(id, title, releaseDate = releaseDate, platform = Platform.getPlatform(platformId), platformId = platformId)

    // Two products are the same when their ids match.
    override fun equals(other: Any?): Boolean = other is ProductLite && other.id == this.id

    override fun hashCode(): Int = id.hashCode()

    /**
     * A null title renders as the text "null" through the string template.
     */
    override fun toString(): String = "$title"

    fun unboxedReleaseDate(): DateTime? = releaseDate?.date

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductLite> {
            override fun createFromParcel(source: Parcel): ProductLite = ProductLite(source)

            override fun newArray(size: Int): Array<ProductLite?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(title)
            writeParcelable(releaseDate, 0)
            writeBool(isRentable)
            writeBool(isFollowed)
            writeInt(platformId)
        }
    }
}
