package com.prilato.android.gamecenter.api.push.`object`

/**
 * The body of a failed push call. PushRequest.parseError builds one with code 1 when the body
 * can't be read.
 */
class PushAPIError(
    val error: String? = null,
    val message: String? = null,
    val code: Int = 0,
    val content: Map<String, Any>? = null) {

    override fun toString(): String = "$code: $message"
}
