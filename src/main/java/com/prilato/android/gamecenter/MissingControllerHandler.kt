/*
 * Resolves a failed add request whose error this handler's predicate matches by asking the user
 * about a missing controller in a non-cancelable dialog on the foreground activity. The user can
 * fail it, retry it with controller validation bypassed, or retry it with the controllers the
 * error lists.
 */
package com.prilato.android.gamecenter

import com.android.volley.VolleyError
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.io.ErrorHandler
import com.prilato.android.gamecenter.kext.alert

class MissingControllerHandler(predicate: (VolleyError, APIError?) -> Boolean) : ErrorHandler.FailedRequestHandler(predicate) {
    override fun handle(frq: ErrorHandler.FailedRequest) {
        // With no foreground activity the chain yields null and the request is failed at once.
        App.instance.foregroundActivity?.get()?.alert {
            title = R.string.new_controller

            message = frq.apiError?.message.orEmpty()
            // Not cancelable, so every path ends in a fail or retry call.
            isCancelable = false

            negativeButton(R.string.cancel) { _, _ ->
                ErrorHandler.fail(frq.id)
            }
            // Retries with the bypass flag set; if the body can't be read as an AddRequest, the
            // request fails instead.
            positiveButton(R.string.ignore) { _, _ ->
                frq.request.bodyAs<QManager.AddRequest>()?.let {
                    it.bypassControllerValidation = true
                    ErrorHandler.retry(frq.id)
                } ?: ErrorHandler.fail(frq.id)
            }
            neutralButton(R.string.add) { _, _ ->
                frq.request.bodyAs<QManager.AddRequest>()?.let {
                    // Takes the ids from the error's requiredPlatformControllers entries, e.g. 7.0
                    // becomes 7; a missing or non-list value leaves controllersToAdd null.
                    it.bypassControllerValidation = false
                    // Numeric ids in the error content are parsed as doubles
                    it.controllersToAdd = @Suppress("UNCHECKED_CAST")(frq.apiError?.content?.get("requiredPlatformControllers") as? List<Map<String, Any>>?)
                        ?.map { (it["platformControllerId"] as Double).toInt() }
                    ErrorHandler.retry(frq.id)
                } ?: ErrorHandler.fail(frq.id)
            }
        } ?: ErrorHandler.fail(frq.id)
    }
}
