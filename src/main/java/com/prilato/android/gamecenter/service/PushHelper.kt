/*
 * Signs this device in to and out of a push backend, using its Firebase instance token as the
 * client id and the given Token for the request. register stores the token in shared preferences
 * under "gcmRegId", and unregister reads that stored value. unregister therefore sends nothing
 * unless a value is stored, as after a register call that found a token. Outcomes are only logged.
 */
package com.prilato.android.gamecenter.service

import android.util.Log
import androidx.core.content.edit
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.api.push.`object`.PushAPIError
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newPushRequest
import com.google.firebase.iid.FirebaseInstanceId

object PushHelper {

    private val LOG_TAG = PushHelper::class.java.simpleName

    private class SignInRequest(val clientId: String)

    private class SignOutRequest(val clientId: String)

    private class SignInResponse(val registeredForPush: Boolean = false)

    private class SignOutResponse(val pushDeregistered: Boolean = false)

    fun register(gfToken: Token) {
        val gcmRegId = FirebaseInstanceId.getInstance().token
        /**
         * If Firebase has no token yet, nothing is sent or stored.
         */
        if (gcmRegId != null) {
            RequestManager.addRequest(newPushRequest<SignInResponse>(
                    gfToken,
                    "api/SignIn",
                    SignInRequest(gcmRegId),
                    { Log.d(LOG_TAG, "Signed in to push") },
                    { e: PushAPIError? ->
                        Log.e(LOG_TAG, "Error signing in: " + e?.message)
                    }
            ))
            // Saved right after queueing, whether or not the request later succeeds.
            Preferences.sharedPrefs.edit {
                putString("gcmRegId", gcmRegId)
            }
        }
    }

    fun unregister(gfToken: Token) {
        val gcmRegId = Preferences.sharedPrefs.getString("gcmRegId", null)
        if (gcmRegId != null) {
            RequestManager.addRequest(newPushRequest<SignOutResponse>(
                    gfToken,
                    "api/SignOut",
                    SignOutRequest(gcmRegId),
                    { Log.d(LOG_TAG, "Signed out from push") },
                    { e: PushAPIError? ->
                        Log.e(LOG_TAG, "Error signing out: " + e?.message)
                    }
            ))
            // Removed right after queueing, so a failed sign-out leaves no stored id to retry
            // with.
            Preferences.sharedPrefs.edit {
                remove("gcmRegId")
            }
        }
    }
}
