package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * The body of a failed retail call, `{code, message, content}`. httpCode is not part of the body:
 * RetailRequest.parseError sets it from the response status.
 */
class APIError(
    val message: String? = null,
    val code: Int = 0,
    val content: Map<String, Any>? = null) : Parcelable {

    var httpCode: Int = 0

    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readHashMap(APIError::class.java.classLoader) as Map<String, Any>?) {
        httpCode = parcel.readInt()
    }

    override fun toString(): String = "$code: $message"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<APIError> {
            override fun createFromParcel(source: Parcel): APIError = APIError(source)

            override fun newArray(size: Int): Array<APIError?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Read back in the same order by the Parcel constructor; content goes as a map, so its values
     * must be types a Parcel can hold (gson gives strings, doubles, booleans, lists and maps).
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
        dest.writeInt(code)
        dest.writeMap(content)
        dest.writeInt(httpCode)
    }
}
