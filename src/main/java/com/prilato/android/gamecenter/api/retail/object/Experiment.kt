package com.prilato.android.gamecenter.api.retail.`object`

/**
 * An A/B test the server put this device in: the test's name and the variation it got.
 */
class Experiment(
    val name: String? = null,
    val variation: String? = null) {

    fun isVariation(variation: String): Boolean = variation == this.variation

    override fun equals(other: Any?): Boolean =
        other is Experiment && other.name == name && other.variation == variation

    override fun hashCode(): Int = (name?.hashCode() ?: 0) * 31 + (variation?.hashCode() ?: 0)

    override fun toString(): String = "$name: $variation"
}
