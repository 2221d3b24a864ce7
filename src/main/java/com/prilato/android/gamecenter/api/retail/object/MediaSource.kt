/*
 * Parcels one media rendition as an int width followed by a string url, the same order the private
 * constructor reads them in. NewsArticle keeps a list of these and picks one by width.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * One rendition of an image or video: its url and pixel width.
 */
class MediaSource(
    val width: Int = 0,
    val url: String? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString())

    /**
     * Prints the url, or "null" when there is none.
     */
    override fun toString(): String = "$url"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaSource> {
            override fun createFromParcel(source: Parcel): MediaSource = MediaSource(source)

            override fun newArray(size: Int): Array<MediaSource?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeString(url)
    }
}
