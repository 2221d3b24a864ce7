package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

import java.lang.reflect.Type

/**
 * One item of the news feed: a screenshot, a video or a news article about some products.
 * contentMedia is null for a kind this version does not know.
 */
class ProductContentMediaItem(val contentMedia: ContentMediaItem? = null) {

    /**
     * What every kind of feed item has. selectedProductIndex picks which of the related products
     * the item is shown for.
     */
    interface ContentMediaItem : Parcelable {
        val id: Long
        val postedDate: DateTime?
        val relatedProductIds: List<Long>
        var selectedProductIndex: Int
    }

    class ScreenshotItem(
        override val id: Long = 0,
        override val postedDate: DateTime? = null,
        override val relatedProductIds: List<Long> = emptyList(),
        override var selectedProductIndex: Int = 0,
        val sources: List<MediaSource> = emptyList()) : ContentMediaItem {

        private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readDateTime(),
            parcel.createLongArray()!!.toList(), parcel.readInt(), parcel.createTypedArrayList(MediaSource.CREATOR)!!)

        /** The last source wider than minDef, or else the last source; null without sources. */
        fun getSourceUrlFromDefinition(minDef: Int): String? = sources.urlFromDefinition(minDef)

        override fun toString(): String = "Screenshot $id"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeDateTime(postedDate)
            dest.writeLongArray(relatedProductIds.toLongArray())
            dest.writeInt(selectedProductIndex)
            dest.writeTypedList(sources)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ScreenshotItem> {
                override fun createFromParcel(source: Parcel): ScreenshotItem = ScreenshotItem(source)

                override fun newArray(size: Int): Array<ScreenshotItem?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * A video in two qualities, with preview images and its duration as text ("2:15").
     */
    class VideoItem(
        override val id: Long = 0,
        override val postedDate: DateTime? = null,
        override val relatedProductIds: List<Long> = emptyList(),
        override var selectedProductIndex: Int = 0,
        val title: String? = null,
        val duration: String? = null,
        val loDefSourceUrl: String? = null,
        val hiDefSourceUrl: String? = null,
        val previewSources: List<MediaSource> = emptyList()) : ContentMediaItem {

        private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readDateTime(),
            parcel.createLongArray()!!.toList(), parcel.readInt(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.createTypedArrayList(MediaSource.CREATOR)!!)

        /** The last preview wider than minDef, or else the last preview; null without previews. */
        fun getPreviewUrlFromDefinition(minDef: Int): String? = previewSources.urlFromDefinition(minDef)

        override fun toString(): String = "$title"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeDateTime(postedDate)
            dest.writeLongArray(relatedProductIds.toLongArray())
            dest.writeInt(selectedProductIndex)
            dest.writeString(title)
            dest.writeString(duration)
            dest.writeString(loDefSourceUrl)
            dest.writeString(hiDefSourceUrl)
            dest.writeTypedList(previewSources)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<VideoItem> {
                override fun createFromParcel(source: Parcel): VideoItem = VideoItem(source)

                override fun newArray(size: Int): Array<VideoItem?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * A news article shown by its title and header image; id is the article's id.
     */
    class NewsItem(
        override val id: Long = 0,
        override val postedDate: DateTime? = null,
        override val relatedProductIds: List<Long> = emptyList(),
        override var selectedProductIndex: Int = 0,
        val title: String? = null,
        val sources: List<MediaSource> = emptyList()) : ContentMediaItem {

        private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readDateTime(),
            parcel.createLongArray()!!.toList(), parcel.readInt(), parcel.readString(),
            parcel.createTypedArrayList(MediaSource.CREATOR)!!)

        /** The last image wider than minDef, or else the last image; null without images. */
        fun getSourceUrlFromDefinition(minDef: Int): String? = sources.urlFromDefinition(minDef)

        override fun toString(): String = "$title"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeDateTime(postedDate)
            dest.writeLongArray(relatedProductIds.toLongArray())
            dest.writeInt(selectedProductIndex)
            dest.writeString(title)
            dest.writeTypedList(sources)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NewsItem> {
                override fun createFromParcel(source: Parcel): NewsItem = NewsItem(source)

                override fun newArray(size: Int): Array<NewsItem?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads a feed item, `{"mediaType": "Screenshot"|"Video"|"News", ...}`, into the matching
     * kind. The media's fields sit beside mediaType, or in a "contentMedia" object when the item
     * has one.
     */
    class GsonAdapter : JsonDeserializer<ProductContentMediaItem> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ProductContentMediaItem {
            if (!json.isJsonObject) throw JsonParseException("Feed item is not an object: $json")

            val item = json.asJsonObject
            val media: JsonObject = item.get(KEY_CONTENT_MEDIA)?.takeIf { it.isJsonObject }?.asJsonObject ?: item
            val mediaType = (item.get(KEY_MEDIA_TYPE) ?: media.get(KEY_MEDIA_TYPE))
                ?.takeIf { it.isJsonPrimitive }?.asString

            val kind: Class<out ContentMediaItem>? = when (mediaType) {
                TYPE_SCREENSHOT -> ScreenshotItem::class.java
                TYPE_VIDEO -> VideoItem::class.java
                TYPE_NEWS -> NewsItem::class.java
                else -> null
            }

            return ProductContentMediaItem(kind?.let { context.deserialize<ContentMediaItem>(media, it) })
        }
    }

    companion object {
        const val TYPE_SCREENSHOT = "Screenshot"
        const val TYPE_VIDEO = "Video"
        const val TYPE_NEWS = "News"

        private const val KEY_MEDIA_TYPE = "mediaType"
        private const val KEY_CONTENT_MEDIA = "contentMedia"

        private fun List<MediaSource>.urlFromDefinition(minDef: Int): String? =
            lastOrNull { it.width > minDef }?.url ?: lastOrNull()?.url
    }
}
