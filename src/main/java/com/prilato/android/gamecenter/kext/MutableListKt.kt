/*
 * Replaces this list's contents, in place, with the given items.
 */
package com.prilato.android.gamecenter.kext

fun <T> MutableList<T>.clearThenAdd(items: Collection<T>) {
    clear()
    addAll(items)
}
