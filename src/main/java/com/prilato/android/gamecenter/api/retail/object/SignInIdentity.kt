package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A social sign-in linked to the account: the provider ("Google") and the name it knows the user by.
 */
class SignInIdentity(
    val provider: String? = null,
    val name: String? = null) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun toString(): String = "$provider: $name"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SignInIdentity> {
            override fun createFromParcel(source: Parcel): SignInIdentity = SignInIdentity(source)

            override fun newArray(size: Int): Array<SignInIdentity?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeString(name)
    }
}
