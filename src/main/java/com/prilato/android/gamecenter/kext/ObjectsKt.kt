/*
 * Maps retail API objects to drawable icons and display strings, and converts strings for encoding
 * or styling; the address and card helpers format through App.instance string resources.
 */
package com.prilato.android.gamecenter.kext

import android.text.SpannableString
import android.util.Base64
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.ContentRating
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount

/* Kotlin extensions for objects.
 */

val PaymentAccount.vectorIconResId get() = when (cardType) {
    // Card type codes select a white brand icon; any other code yields 0 rather than a drawable.
    0 -> R.drawable.ic_white_amex
    2 -> R.drawable.ic_white_mc
    1 -> R.drawable.ic_white_discover
    3 -> R.drawable.ic_white_visa
    else -> 0
}

fun ContentRating.Rating.iconAssetResource(): Int? {
    // Matching is exact and case-sensitive; unknown icon names return null.
    return when (iconName) {
        "MPAAPG" -> R.drawable.ic_mpaa_pg
        "TEEN91" -> R.drawable.ic_esrb_t
        "EARLY31" -> R.drawable.ic_esrb_ec
        "EVERY10" -> R.drawable.ic_esrb_e10
        "EVERY96" -> R.drawable.ic_esrb_e
        "MPAAG" -> R.drawable.ic_mpaa_g
        "MPAAR" -> R.drawable.ic_mpaa_r
        "MPAAPG13" -> R.drawable.ic_mpaa_pg13
        "MATUR24" -> R.drawable.ic_esrb_m
        else -> null
    }
}

fun Address.multilineString(includeName: Boolean = true): String {
    // The named format takes six arguments, first and last name first; the other format takes the
    // last four.
    return if (includeName) {
        App.instance.getString(R.string.address_description, firstName, lastName, street, city, state, postalCode)
    } else {
        App.instance.getString(R.string.address_description_no_name, street, city, state, postalCode)
    }
}

fun PaymentAccount.obfuscatedNumber(): String? {
    // A null lastFourNumbers returns null instead of a formatted string.
    return lastFourNumbers?.let { App.instance.getString(R.string.credit_card_abstract_f, it) }
}

/**
 * Kotlin's toByteArray encodes as UTF-8 by default.
 */
fun String.toBase64(): String {
    // NO_WRAP: one line, so the result can sit inside a single-quoted JavaScript string.
    return Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)
}

fun CharSequence.toSpannable(): SpannableString {
    return SpannableString(this)
}
