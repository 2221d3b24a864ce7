package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * The signed-in customer as the retail API returns it. A data class, so callers can copy it with
 * changed fields; the secondary constructor does the same from an existing account.
 */
data class Account(
    val id: Long = 0,
    val emailAddress: String? = null,
    val userName: String? = null,
    val permissions: List<String> = emptyList(),
    val preferredPlatforms: List<Int> = emptyList(),
    val statusInfo: StatusInfo? = null,
    val signInIdentities: List<SignInIdentity> = emptyList(),
    val queueWalkthroughEnabled: Boolean = false,
    val firstName: String? = null,
    val lastName: String? = null) : Parcelable {

    /**
     * A copy of account with the given fields replaced; the others are kept.
     */
    constructor(account: Account,
                userName: String? = account.userName,
                permissions: List<String> = account.permissions,
                preferredPlatforms: List<Int> = account.preferredPlatforms) : this(
        account.id, account.emailAddress, userName, permissions, preferredPlatforms,
        account.statusInfo, account.signInIdentities, account.queueWalkthroughEnabled,
        account.firstName, account.lastName)

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList()!!,
        parcel.createIntArray()!!.toList(),
        parcel.readParcelable(StatusInfo::class.java.classLoader),
        parcel.createTypedArrayList(SignInIdentity.CREATOR)!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString())

    override fun toString(): String = "$emailAddress"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Account> {
            override fun createFromParcel(source: Parcel): Account = Account(source)

            override fun newArray(size: Int): Array<Account?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(emailAddress)
            writeString(userName)
            writeStringList(permissions)
            writeIntArray(preferredPlatforms.toIntArray())
            writeParcelable(statusInfo, 0)
            writeTypedList(signInIdentities)
            writeByte(if (queueWalkthroughEnabled) 1 else 0)
            writeString(firstName)
            writeString(lastName)
        }
    }
}
