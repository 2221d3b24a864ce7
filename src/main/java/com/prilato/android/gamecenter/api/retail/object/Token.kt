/*
 * Moves the token pair through Parcel, reading tokenType then accessToken in the order
 * writeToParcel writes them; equality and hashing both use both parts.
 */
package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * The access token sent as "Authorization: <tokenType> <accessToken>" on retail requests.
 */
class Token(
    val tokenType: String? = null,
    val accessToken: String? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    // Two tokens are the same when both parts match.
    override fun equals(other: Any?): Boolean =
        other is Token && other.tokenType == tokenType && other.accessToken == accessToken

    /**
     * Agrees with equals: both parts feed the hash, so equal tokens hash alike, and a null part
     * counts as 0.
     */
    override fun hashCode(): Int = (tokenType?.hashCode() ?: 0) * 31 + (accessToken?.hashCode() ?: 0)

    /**
     * Gives the type alone; accessToken does not appear in the text.
     */
    override fun toString(): String = "$tokenType"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Token> {
            override fun createFromParcel(source: Parcel): Token = Token(source)

            override fun newArray(size: Int): Array<Token?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tokenType)
        dest.writeString(accessToken)
    }
}
