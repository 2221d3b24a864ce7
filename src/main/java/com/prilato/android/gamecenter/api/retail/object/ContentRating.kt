package com.prilato.android.gamecenter.api.retail.`object`

/**
 * A product's age ratings (ESRB, MPAA); each rating's iconName picks its badge.
 */
class ContentRating(val ratings: List<Rating> = emptyList()) {

    class Rating(
        val iconName: String? = null,
        val name: String? = null) {

        override fun toString(): String = "$name"
    }
}
