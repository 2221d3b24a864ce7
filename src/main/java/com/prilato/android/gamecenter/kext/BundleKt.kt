/*
 * Extension helpers for an Android Bundle. A SparseArray of strings is stored as two parallel
 * arrays under prefix + "-keys" and prefix + "-values". putSparseStringArray writes those arrays,
 * and readSparseStringArray reads them back into an array the caller supplies, which
 * getSparseStringArray creates fresh. put chooses the typed setter from the runtime type of the
 * value.
 */
package com.prilato.android.gamecenter.kext

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import java.io.Serializable

/**
 * Returns an empty array, not null, when neither key is present.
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
    putIntArray(prefix + "-keys", IntArray(array.size()) { array.keyAt(it) })
    putStringArray(prefix + "-values", Array(array.size()) { array.valueAt(it) })
}

fun Bundle.readSparseStringArray(prefix: String, array: SparseArray<String>) {
    val keys = getIntArray(prefix + "-keys")
    val values = getStringArray(prefix + "-values")
    // When both arrays are absent the target is left untouched. When only one is absent, null is
    // compared to a size, which counts as a mismatch and throws, as do arrays of lengths 3 and 4.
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

/** Builds a Bundle; the block gets the new Bundle both as receiver and as argument. */
fun bundle(block: Bundle.(Bundle) -> Unit): Bundle = Bundle().apply { block(this) }

/** Puts [value] under [key] with the Bundle setter of its type; null is stored as null. */
fun Bundle.put(key: String, value: Any?) {
    // Order matters here. Bundle comes before Parcelable, String before CharSequence, and
    // ArrayList before Serializable, because each later type also matches the earlier values.
    when (value) {
        null -> putString(key, null)
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Boolean -> putBoolean(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is ArrayList<*> -> when {
            // An empty list passes all() here, so it is stored as a Parcelable list.
            value.all { it is Parcelable } -> putParcelableArrayList(key, value.filterIsInstance<Parcelable>().toCollection(ArrayList()))
            value.all { it is String } -> putStringArrayList(key, value.filterIsInstance<String>().toCollection(ArrayList()))
            else -> putSerializable(key, value)
        }
        is CharSequence -> putCharSequence(key, value)
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalArgumentException("Cannot put ${value.javaClass.name} in a Bundle")
    }
}
