/*
 * Logs a failed media load under the product detail log tag; a null error prints the message as
 * "null".
 */
package com.prilato.android.gamecenter.activity

import android.util.Log
import com.prilato.android.gamecenter.api.retail.`object`.APIError

object MediaLoadErrorHandler : (APIError?) -> Unit {
    override fun invoke(apiError: APIError?) {
        Log.e(ProductDetailActivity.LOG_TAG, "Error loading media: ${apiError?.message}")
    }
}
