/*
 * Shows the notification list inside a collapsing activity, and closes the screen as soon as the
 * session changes.
 */
package com.prilato.android.gamecenter.activity

import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.fragment.NotificationListFragment

class NotificationActivity : CollapsingAppCompatActivity() {
    override fun createFragment() = NotificationListFragment()

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        finish()
    }
}
