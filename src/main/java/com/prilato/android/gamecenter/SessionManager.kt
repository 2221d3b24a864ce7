/*
 * Keeps the app's single current session, loads it from the store when the object is first used,
 * and writes it back after each change. Callers replace the session through update or
 * partialUpdate, which build a new SessionImpl and hand it to the private update. That method
 * compares old and new field by field, folds the differences into a bitmask, broadcasts both
 * sessions with the mask, persists the new one and moves push registration when the token changes.
 * Reads through primary and all writes share the object's lock.
 */
package com.prilato.android.gamecenter

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.service.PartialNudgeWorker
import com.prilato.android.gamecenter.service.PushHelper

import java.util.Collections

@Suppress("MemberVisibilityCanBePrivate")
object SessionManager {
    private val LOG_TAG = SessionManager::class.java.simpleName

    const val EVENT_UPDATE = 1

    /**
     * Distinct powers of two, so several combine into the one Long sent under EXTRA_FLAGS.
     */
    const val CHANGE_FLAG_ID = 1L
    const val CHANGE_FLAG_TOKEN = 2L
    const val CHANGE_FLAG_PERMS = 4L
    const val CHANGE_FLAG_PLATFORM = 8L
    const val CHANGE_FLAG_BULLETIN = 16L

    const val ACTION = "com.prilato.krieger.sessionManager"

    const val EXTRA_EVENT = "com.prilato.krieger.session.eventType"
    const val EXTRA_NEW_SESSION = "com.prilato.krieger.session.new"
    const val EXTRA_OLD_SESSION = "com.prilato.krieger.session.old"
    const val EXTRA_FLAGS = "com.prilato.krieger.session.flags"

    // Declared before init, which fills it from the store: initializers run in textual order.
    private var primarySession: SessionImpl? = null

    init {
        Log.d(LOG_TAG, "Initializing...")
        restoreState()
    }


    @Synchronized
    private fun restoreState() {
        // Uses the same key pair saveState writes to; a null result leaves primarySession empty,
        // and primary then builds an anonymous session.
        primarySession = Store.read(5L, 0L, SessionImpl::class.java)
        Log.d(LOG_TAG, "Restored $primarySession")
    }


    @Synchronized
    private fun saveState() {
        // With no session in memory the stored entry is deleted, so a later restore cannot bring
        // back an older session.
        primarySession?.let {
            Store.write(5L, 0L, it)
            Log.d(LOG_TAG, "Saved $it")
        } ?: run {
            Store.delete(5L, 0L)
            Log.d(LOG_TAG, "Removed session")
        }
    }


    val primary: Session
        get() {
            // The anonymous session made here is kept in memory only, since nothing here calls
            // saveState.
            synchronized(this) {
                var session = primarySession
                if (session == null) {
                    session = SessionImpl()
                    primarySession = session
                }
                return session
            }
        }


    fun partialUpdate(account: Account?) {
        // just update the account
        val old = primary
        // Keeps the old token and bulletins and swaps only the account; a null account keeps the
        // token but gives default permissions and isAuthenticated false.
        val newSession = SessionImpl(old.token, account, old.bulletins)
        update(newSession)
    }

    /**
     * With no argument every field is null, so the session becomes anonymous and a held token is
     * flagged as changed and unregistered from push.
     */
    fun update(updatedData: SessionResponse? = null) {
        val newSession = SessionImpl(updatedData?.token, updatedData?.account,
            updatedData?.bulletins)
        update(newSession)
    }

    @Synchronized
    private fun update(newSession: SessionImpl) {
        val oldSession = primarySession ?: SessionImpl()
        var flags = 0L

        // Example: a sign-in where the account id and token both differ gives 1 or 2 = 3, and 4
        // more if the account's permissions differ from the anonymous set.
        if (newSession.account?.id != oldSession.account?.id)
            flags = flags.or(CHANGE_FLAG_ID)
        if (newSession.token != oldSession.token)
            flags = flags.or(CHANGE_FLAG_TOKEN)
        if (newSession.permissions != oldSession.permissions)
            flags = flags.or(CHANGE_FLAG_PERMS)
        if (newSession.platforms != oldSession.platforms)
            flags = flags.or(CHANGE_FLAG_PLATFORM)
        if (newSession.bulletins != oldSession.bulletins)
            flags = flags.or(CHANGE_FLAG_BULLETIN)

        // Set before the broadcast and save, so a receiver reading primary sees the new session.
        primarySession = newSession
        App.instance.sendIntent(ACTION) {
            putExtra(EXTRA_EVENT, EVENT_UPDATE)
            putExtra(EXTRA_NEW_SESSION, newSession)
            putExtra(EXTRA_OLD_SESSION, oldSession)
            putExtra(EXTRA_FLAGS, flags)
        }

        Log.v(LOG_TAG, "Updated $newSession (flags: $flags)")
        saveState()

        // The device's push registration follows the token (sign-in, sign-out, a new token), and
        // the partial-account nudge follows the account
        if (flags and CHANGE_FLAG_TOKEN != 0L) {
            oldSession.token?.let { PushHelper.unregister(it) }
            newSession.token?.let { PushHelper.register(it) }
        }
        // Runs on every update, whatever the flags.
        PartialNudgeWorker.reset()
    }


    interface SessionResponse {
        val token: Token?
        val account: Account?
        val bulletins: List<Bulletin>
    }


    private class SessionImpl(
        override val token: Token? = null,
        override val account: Account? = null,
        bulletins: List<Bulletin>? = null
    ) : Session {
        override val permissions: Set<String>
        override val platforms: Set<Int>
        override val bulletins: List<Bulletin>


        override val accountId: Long
            get() = account?.id ?: -1

        override val isAuthenticated: Boolean
            get() = token != null && account != null


        /**
         * Without an account the bulletins argument is ignored and three fixed registration
         * permissions apply; with one, the account's lists become sets, so duplicates collapse.
         */
        init {
            if (account != null) {
                permissions = Collections.unmodifiableSet(account.permissions.toSet())
                platforms = Collections.unmodifiableSet(account.preferredPlatforms.toSet())
                this.bulletins = Collections.unmodifiableList(bulletins ?: emptyList())
            } else {
                permissions = Collections.unmodifiableSet(setOf("RegisterForNewRentalMembership",
                    "RegisterToBuyProducts",
                    "RegisterReviewerAccount"))
                platforms = Collections.unmodifiableSet(emptySet())
                this.bulletins = Collections.unmodifiableList(emptyList())
            }
        }


        /**
         * Reads in the order writeToParcel writes, so both must change together; a null bulletin
         * list becomes empty in init.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(Token::class.java.classLoader),
            parcel.readParcelable(Account::class.java.classLoader),
            parcel.createTypedArrayList(Bulletin.CREATOR))


        /**
         * Equality and hash go by account id alone, so two anonymous sessions match and a token
         * change alone leaves sessions equal; update compares fields itself.
         */
        override fun equals(other: Any?): Boolean {
            return (other as? SessionImpl)?.account?.id == account?.id
        }

        override fun hashCode(): Int {
            return accountId.hashCode()
        }

        override fun toString(): String {
            return account?.emailAddress ?: "[Anon]"
        }


        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(token, 0)
            dest.writeParcelable(account, 0)
            dest.writeTypedList(bulletins)
        }

        /**
         * Android finds the creator through a static field with this name.
         */
        companion object CREATOR : Parcelable.Creator<SessionImpl> {
            override fun createFromParcel(parcel: Parcel): SessionImpl {
                return SessionImpl(parcel)
            }

            override fun newArray(size: Int): Array<SessionImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
