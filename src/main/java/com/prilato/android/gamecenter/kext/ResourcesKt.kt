package com.prilato.android.gamecenter.kext

import android.content.res.TypedArray

/**
 * Runs [block] on this typed array, recycles the array afterwards and returns the block's result.
 */
inline fun <T> TypedArray.use(block: TypedArray.() -> T): T {
    // recycle() runs only when block returns normally; an exception skips it.
    return block().also { recycle() }
}
