package com.prilato.android.gamecenter.kext

/**
 * Compares two strings that may be null; null sorts before any string and equals null.
 */
operator fun String?.compareTo(other: String?): Int = when {
    this == null -> if (other == null) 0 else -1
    other == null -> 1
    else -> this.compareTo(other)
}
