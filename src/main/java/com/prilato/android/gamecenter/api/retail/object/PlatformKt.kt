/*
 * Gives null-tolerant Platform extensions for analytics labels, falling back to "Unknown" when the
 * platform or its value is missing.
 */
@file:JvmName("PlatformKt")

package com.prilato.android.gamecenter.api.retail.`object`

fun Platform?.analyticsName(): String = this?.shortName ?: "Unknown"

fun Platform?.analyticsCategory(): String = when (this?.productType) {
    "Movie" -> "Movie"
    "ConsoleGame" -> "Game"
    else -> "Unknown"
}
