/*
 * Resolves a failed add request about a missing platform through a non-cancelable dialog on the
 * foreground activity. Cancel fails it, and Ignore retries with platform validation bypassed. Add,
 * for an authenticated primary session, appends the request's platform to the account's preferred
 * platforms, then retries.
 */
package com.prilato.android.gamecenter

import com.android.volley.VolleyError
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.io.ErrorHandler
import com.prilato.android.gamecenter.kext.alert

class MissingPlatformHandler(predicate: (VolleyError, APIError?) -> Boolean) : ErrorHandler.FailedRequestHandler(predicate) {
    override fun handle(frq: ErrorHandler.FailedRequest) {
        // If no activity is in the foreground, the request fails immediately.
        App.instance.foregroundActivity?.get()?.alert {
            title = R.string.new_system
            message = frq.apiError?.message.orEmpty()
            isCancelable = false

            negativeButton(R.string.cancel) { _, _ ->
                ErrorHandler.fail(frq.id)
            }
            positiveButton(R.string.ignore) { _, _ ->
                frq.request.bodyAs<QManager.AddRequest>()?.let {
                    // Ignore skips the check and does not add the platform to preferences.
                    it.bypassPlatformValidation = true
                    it.addPreferredPlatform = false
                    ErrorHandler.retry(frq.id)
                } ?: ErrorHandler.fail(frq.id)
            }
            neutralButton(R.string.add) { _, _ ->
                if(!SessionManager.primary.isAuthenticated) return@neutralButton ErrorHandler.fail(frq.id)
                frq.request.bodyAs<QManager.AddRequest>()?.let {
                    it.bypassPlatformValidation = false
                    it.addPreferredPlatform = true

                    // Copies the current account with platformId appended to its platforms, e.g.
                    // [3, 5] plus 8 gives [3, 5, 8].
                    val me = Account(SessionManager.primary.account!!,
                            preferredPlatforms = SessionManager.primary.platforms.toList() + it.platformId)
                    // The session update is issued before the retry call.
                    SessionManager.partialUpdate(me)

                    ErrorHandler.retry(frq.id)
                } ?: ErrorHandler.fail(frq.id)
            }
        } ?: ErrorHandler.fail(frq.id)
    }
}
