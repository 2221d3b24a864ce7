/*
 * Wraps lists and sets as read-only views over the same collections, not copies.
 */
package com.prilato.android.gamecenter.kext

import java.util.Collections

inline fun <reified T> List<T>.unmodifiable(): List<T> = Collections.unmodifiableList(this)

inline fun <reified T> Set<T>.unmodifiable(): Set<T> = Collections.unmodifiableSet(this)
