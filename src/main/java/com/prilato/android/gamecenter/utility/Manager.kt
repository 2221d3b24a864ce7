/*
 * Base for managers that follow session changes: building any subclass registers a process-local
 * receiver for the session manager action, and each broadcast whose event type extra is 1 is
 * passed to onSessionChanged with the new session, the old session and the flags. Any other event
 * type, or a missing one (read as -1), is ignored. Subclasses override onSessionChanged and can
 * send their own local broadcasts through broadcastLocal.
 */
package com.prilato.android.gamecenter.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class Manager {
    private val LOG_TAG = javaClass.simpleName

    private val sessionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("com.prilato.krieger.session.eventType", -1)) {
                // session changed event
                1 -> {
                    onSessionChanged(
                        intent.getParcelableExtra("com.prilato.krieger.session.new"),
                        intent.getParcelableExtra("com.prilato.krieger.session.old"),
                        intent.getLongExtra("com.prilato.krieger.session.flags", 0)
                    )
                }
            }
        }
    }

    init {
        Log.d(LOG_TAG, "Initializing...")
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(sessionChangeReceiver, IntentFilter("com.prilato.krieger.sessionManager"))
    }

    /**
     * Creates an Intent for action, lets receiver fill in its extras, and sends it through the
     * same local broadcast manager the constructor registers with.
     */
    fun broadcastLocal(action: String, receiver: Intent.() -> Unit) {
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(Intent(action).apply(receiver))
    }

    protected val session get() = SessionManager.primary

    protected open fun onSessionChanged(
        newSession: Session,
        oldSession: Session,
        flags: Long
    ) {
        Log.d(LOG_TAG, "onSessionChanged: (" + oldSession + " => " + newSession + ")")
    }
}
