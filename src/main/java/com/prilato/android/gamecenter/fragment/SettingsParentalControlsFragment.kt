package com.prilato.android.gamecenter.fragment

import com.prilato.android.gamecenter.R

/**
 * The account's parental controls page, served by the web store; its address comes from the support
 * endpoint like the support page's.
 */
class SettingsParentalControlsFragment : SupportFragment() {
    override val urlType = "ParentalControls"
    override val titleResId = R.string.parental_controls

    override val analyticsPath: String?
        get() = "/Settings/ParentalControls"
}
