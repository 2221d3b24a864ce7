package com.prilato.android.gamecenter.kext

import android.os.Bundle
import android.util.SparseArray

/**
 * Never returns null. With neither key present the result is simply empty.
 */
fun Bundle.getSparseStringArray(prefix: String): SparseArray<String>? {
    val result = SparseArray<String>()
    readSparseStringArray(prefix, result)
    return result
}

@Suppress("UNUSED")
fun Bundle.putSparseStringArray(
        prefix: String, array: SparseArray<String>?) {
    if (array == null) {
        return
    }
    // Stored as two parallel arrays under "<prefix>-keys" and "<prefix>-values". A null array
    // writes nothing.
    putIntArray(prefix + "-keys", IntArray(array.size()) { array.keyAt(it) })
    putStringArray(prefix + "-values", Array(array.size()) { array.valueAt(it) })
}

fun Bundle.readSparseStringArray(prefix: String, array: SparseArray<String>) {
    val keys = getIntArray(prefix + "-keys")
    val values = getStringArray(prefix + "-values")
    if (keys == null && values == null) {
        return
    } else if (keys?.size != values?.size) {
        throw RuntimeException("Key/value length mismatch")
    } else {
        for (i in keys!!.indices) {
            array.put(keys[i], values!![i])
        }
    }
}
