package com.prilato.android.gamecenter.api.retail.`object`

import android.os.Parcel
import android.os.Parcelable

/**
 * A postal address with the name and phone number of the person at it. id is 0 for an address
 * the server has not stored yet.
 */
class Address(
    val firstName: String? = null,
    val lastName: String? = null,
    val street: String? = null,
    val city: String? = null,
    val state: String? = null,
    val postalCode: String? = null,
    val country: String? = null,
    val phoneNumber: String? = null,
    val id: Long = 0) : Parcelable {

    /**
     * A copy of address under another name.
     */
    constructor(address: Address, firstName: String?, lastName: String?) : this(firstName, lastName,
        address.street, address.city, address.state, address.postalCode, address.country,
        address.phoneNumber, address.id)

    /**
     * Must read in the order writeToParcel writes.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readLong())

    override fun toString(): String = "$firstName $lastName, $street, $city, $state $postalCode"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Address> {
            override fun createFromParcel(source: Parcel): Address = Address(source)

            override fun newArray(size: Int): Array<Address?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(firstName)
            writeString(lastName)
            writeString(street)
            writeString(city)
            writeString(state)
            writeString(postalCode)
            writeString(country)
            writeString(phoneNumber)
            writeLong(id)
        }
    }
}
