package com.prilato.android.gamecenter.fragment

import com.prilato.android.gamecenter.R

/**
 * The account's controllers and accessories page, served by the web store; its address comes from the support
 * endpoint like the support page's.
 */
class SettingsControllersFragment : SupportFragment() {
    override val urlType = "Controllers"
    override val titleResId = R.string.controllers_and_accessories

    override val analyticsPath: String?
        get() = "/Settings/Controllers"
}
