package com.prilato.android.gamecenter.api.retail.`object`

/**
 * A promotion placed in a merchandising display.
 */
class Promotion(
    val id: Long = 0,
    val name: String? = null) {

    override fun toString(): String = "$name"
}
