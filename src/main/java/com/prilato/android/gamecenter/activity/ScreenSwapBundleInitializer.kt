/*
 * Fills a screen swap bundle with the display mode, the product type and, only for an
 * authenticated session, the session's platform ids of that type.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle

import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.kext.platformsOfType

import com.prilato.android.gamecenter.kext.put

internal class ScreenSwapBundleInitializer(private val productType: String, private val activity: MainActivity, private val navId: Int, private val session: Session)
      : (Bundle) -> Unit {
  override fun invoke(bundle: Bundle) {
    // Read from the activity when the bundle is filled, not when this object is created.
    bundle.put("displayMode", activity.selectedItemId)
    bundle.put("productType", productType)
    if (session.isAuthenticated) {
      // For unauthenticated sessions the key is absent, not an empty array.
      bundle.putIntArray("platformIds", session.platformsOfType(productType).toIntArray())
    }
  }

}
