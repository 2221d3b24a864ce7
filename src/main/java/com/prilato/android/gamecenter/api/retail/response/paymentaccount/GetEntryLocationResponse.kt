/*
 * Holds a response with a url, empty by default, plus provider name, precaution bulletin and
 * provider data, each null by default.
 */
package com.prilato.android.gamecenter.api.retail.response.paymentaccount

import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.PaypalAgreementToken

class GetEntryLocationResponse(
    val url: String = "",
    val providerName: String? = null,
    val precautionBulletin: Bulletin? = null,
    val providerData: PaypalAgreementToken? = null
)
