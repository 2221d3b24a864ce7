package com.prilato.android.gamecenter.utility

import com.prilato.android.gamecenter.Session

/**
 * Who may see a screen or menu option: [level] 0 is anyone, 1 only a signed-in session, 2 only an
 * anonymous one; the session must also hold every one of [permissions].
 */
class AccessSpec(val level: Int, vararg val permissions: String) {
    fun allow(session: Session): Boolean {
        val levelAllows = when (level) {
            1 -> session.isAuthenticated
            2 -> !session.isAuthenticated
            else -> true
        }
        return levelAllows && session.permissions.containsAll(permissions.asList())
    }
}
