package com.prilato.android.gamecenter.api.retail.`object`

/**
 * A genre from the startup settings; altIds are other ids that stand for the same genre.
 */
class Genre(
    val id: Int = 0,
    val name: String? = null,
    val altIds: List<Int>? = null) {

    override fun toString(): String = "$name"
}
