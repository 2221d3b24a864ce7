package com.prilato.android.gamecenter.fragment

import com.prilato.android.gamecenter.R

/**
 * The account's shipping preferences page, served by the web store; its address comes from the support
 * endpoint like the support page's.
 */
class SettingsShippingPreferencesFragment : SupportFragment() {
    override val urlType = "ShippingPreferences"
    override val titleResId = R.string.shipping_preferences

    override val analyticsPath: String?
        get() = "/Settings/ShippingPreferences"
}
