package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

/**
 * A news article with its header images and the products it is about. referenceLocation is the
 * article's address on the web site.
 */
class NewsArticle(
    val id: Long = 0,
    val title: String? = null,
    val by: String? = null,
    val summary: String? = null,
    val body: String? = null,
    val referenceLocation: String? = null,
    val postedDate: DateTime? = null,
    val sources: List<MediaSource> = emptyList(),
    val relatedProductIds: List<Long>? = null) : Parcelable {

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDateTime(),
        parcel.createTypedArrayList(MediaSource.CREATOR)!!,
        parcel.createLongArray()?.toList())

    /** The posted date as "MMMM d, yyyy", or null when there is none. */
    fun getFormattedPostedDate(): String? = postedDate?.toString(POSTED_DATE_FORMAT)

    /**
     * The last image wider than width, or else the last image; null without images.
     */
    fun getImageUrlFromWidth(width: Int): String? = sources.lastOrNull { it.width > width }?.url
        ?: sources.lastOrNull()?.url

    override fun toString(): String = "$title"

    companion object {
        private const val POSTED_DATE_FORMAT = "MMMM d, yyyy"

        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsArticle> {
            override fun createFromParcel(source: Parcel): NewsArticle = NewsArticle(source)

            override fun newArray(size: Int): Array<NewsArticle?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(title)
            writeString(by)
            writeString(summary)
            writeString(body)
            writeString(referenceLocation)
            writeDateTime(postedDate)
            writeTypedList(sources)
            writeLongArray(relatedProductIds?.toLongArray())
        }
    }
}
