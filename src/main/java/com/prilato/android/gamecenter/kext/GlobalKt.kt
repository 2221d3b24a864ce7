package com.prilato.android.gamecenter.kext

import android.os.Build
import android.webkit.CookieManager

// Captured once, when this file's class is first loaded.
val currentMillis: Long = System.currentTimeMillis()

fun clearCookies() {
    when {
        // The null callback means completion is not reported.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
            CookieManager.getInstance().removeAllCookies(null)
        else ->
            CookieManager.getInstance().removeAllCookie()
    }
}
