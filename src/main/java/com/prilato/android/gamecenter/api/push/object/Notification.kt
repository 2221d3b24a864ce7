/*
 * Carries one push notification's data and passes it between Android components as a Parcelable:
 * writeToParcel writes the fields in a fixed order, and CREATOR rebuilds them through the private
 * Parcel constructor, which reads them back in that same order. It also derives an object id and
 * an analytics id from the URIs, and builds a view intent for the notification URI.
 */
package com.prilato.android.gamecenter.api.push.`object`

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.core.net.toUri
import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime

class Notification(val uri: String = "",
                   val title: String? = null,
                   val description: String? = null,
                   val accountId: Long? = null,
                   val objectUri: String? = null,
                   val received: DateTime = DateTime(0),
                   val status: Int = 0) : Parcelable {

    /**
     * The reads must follow writeToParcel's order exactly; uri and received are asserted non-null,
     * so a null in either slot throws.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as Long?,
            parcel.readString(),
            parcel.readDateTime()!!,
            parcel.readInt())

    val objectId get() = objectUri?.substringAfterLast('/')

    val includesProduct get() = objectUri != null && objectUri.startsWith(URI_OBJECT_PRODUCT)

    override fun toString() = "$title: $description"

    fun analyticsId() = StringBuilder().apply {
        append(uri.substringBeforeLast('/').substringAfterLast('/'))
        if (objectUri != null && !objectUri.startsWith(URI_OBJECT_PRODUCT)) append("/$objectId")
    }.toString()

    /**
     * Returns null when no installed activity can handle the URI, so callers must check it before
     * starting the intent.
     */
    fun createIntent(context: Context) = Intent(Intent.ACTION_VIEW, uri.toUri())
            .takeIf { it.resolveActivity(context.packageManager) != null }

    companion object {
        const val URI_OBJECT_PRODUCT = "gf://products/"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Notification> {
            override fun createFromParcel(source: Parcel) = Notification(source)

            override fun newArray(size: Int) = arrayOfNulls<Notification>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri)
        dest.writeString(title)
        dest.writeString(description)
        // writeValue keeps the Long nullable, which matches readValue in the constructor.
        dest.writeValue(accountId)
        dest.writeString(objectUri)
        dest.writeDateTime(received)
        dest.writeInt(status)
    }
}
