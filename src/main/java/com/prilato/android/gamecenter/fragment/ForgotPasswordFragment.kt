package com.prilato.android.gamecenter.fragment

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.io.RetailRequest

/**
 * The web store's password recovery page, its address from the support endpoint; the e-mail
 * address typed on the sign-in screen ("emailAddress") goes along to prefill it.
 */
class ForgotPasswordFragment : SupportFragment() {
    override val urlType = "ForgotPassword"
    override val titleResId = R.string.forgot_password

    override val analyticsPath: String?
        get() = "/SignIn/ForgotPassword"

    override fun addPageArgs(request: RetailRequest<*, *>) {
        arguments?.getString("emailAddress")?.let { request.addQueryArg("emailAddress", it) }
    }
}
