package com.prilato.android.gamecenter.api.retail.`object`

/**
 * A technical-spec filter of one platform from the startup settings; args are the "key=value"
 * query arguments it adds.
 */
class SpecGroup(
    val id: Int = 0,
    val platformId: Int = 0,
    val name: String? = null,
    val args: List<String>? = null) {

    override fun toString(): String = "$name"
}
