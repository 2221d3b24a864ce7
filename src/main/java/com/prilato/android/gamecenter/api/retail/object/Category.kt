package com.prilato.android.gamecenter.api.retail.`object`

import com.prilato.android.gamecenter.Config

/**
 * A product list the startup settings offer ("New releases", "For rent", ...): args are the
 * "key=value" query arguments that fetch it.
 */
class Category(
    val id: Int = 0,
    val name: String? = null,
    val args: List<String> = emptyList()) {

    override fun toString(): String = "$name"

    companion object {
        private const val ARG_RENTABLE = "rentable=true"

        /** True when the category lists rentable titles, so its rows offer renting. */
        fun isRentCategory(id: Int): Boolean =
            Config.startup.getCategory(id)?.args?.any { it.equals(ARG_RENTABLE, true) } ?: false
    }
}
