/*
 * Handles a failed request by opening ReauthActivity, passing it the failed request's token and
 * id. The predicate given to the constructor is passed up to ErrorHandler.FailedRequestHandler.
 */
package com.prilato.android.gamecenter

import android.content.Intent
import com.android.volley.VolleyError
import com.prilato.android.gamecenter.activity.ReauthActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.io.ErrorHandler

class ReauthHandler
    (predicate: (error: VolleyError, apiError: APIError?) -> Boolean) : ErrorHandler.FailedRequestHandler(predicate) {

    override fun handle(frq: ErrorHandler.FailedRequest) {
        with(App.instance) {
            startActivity(Intent(this, ReauthActivity::class.java).apply {
                // NEW_TASK lets the activity start from the application context, which is not an
                // Activity. SINGLE_TOP reuses an instance of the activity that is already on top
                // of its task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("token", frq.request.token)
                putExtra("requestId", frq.id)
            })
        }
    }
}
