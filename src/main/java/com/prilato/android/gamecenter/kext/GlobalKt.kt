/*
 * Global helpers for reading the current clock and for clearing every WebView cookie, choosing the
 * CookieManager call by API level.
 */
package com.prilato.android.gamecenter.kext

import android.os.Build
import android.webkit.CookieManager

// The clock now, read on each access.
val currentMillis: Long
    get() = System.currentTimeMillis()

fun clearCookies() {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
            CookieManager.getInstance().removeAllCookies(null)
        else ->
            CookieManager.getInstance().removeAllCookie()
    }
}
