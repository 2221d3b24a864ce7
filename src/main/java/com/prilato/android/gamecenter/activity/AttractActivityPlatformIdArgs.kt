/*
 * Fills a Bundle with a platform's product type and its id for filtering, and leaves the Bundle
 * unchanged when the id is 0.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle

import com.prilato.android.gamecenter.Config

import com.prilato.android.gamecenter.kext.put

internal class AttractActivityPlatformIdArgs(
        private val platformId: Int
): (Bundle) -> Unit {
    override fun invoke(args: Bundle) {
        // A platform id of 0 means no platform filter
        if (platformId != 0)
        {
            val productType = Config.startup.getPlatformProductType(platformId)
            args.put("productType", productType)
            // The single id is wrapped in a one-element ArrayList to fit the Bundle's integer list
            // slot.
            args.putIntegerArrayList("platformIds", arrayListOf(platformId))
        }
    }
}
