package com.prilato.android.gamecenter.kext

import android.os.Parcel
import com.prilato.android.gamecenter.utility.DateTime

/** Read a nullable DateTime from a Parcel. The writer needs to serialize with [Parcel.writeDateTime] */
fun Parcel.readDateTime(): DateTime? {
    val millis = readLong()
    // Any negative value reads as null, so times before the epoch come back as null.
    return if (millis >= 0) DateTime(millis) else null
}

/** Write a nullable DateTime to a Parcel. Use [Parcel.readDateTime] to deserialize. */
fun Parcel.writeDateTime(time: DateTime?) {
    // -1 stands for null; it must stay negative to match the check in readDateTime.
    writeLong(time?.millis ?: -1)
}

/** Reads a Boolean written by [Parcel.writeBool]. */
fun Parcel.readBool(): Boolean = readInt() != 0

/** Writes a Boolean as an int (1 or 0). */
fun Parcel.writeBool(value: Boolean) = writeInt(if (value) 1 else 0)
