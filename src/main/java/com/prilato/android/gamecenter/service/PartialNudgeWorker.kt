/*
 * Schedules and posts a single low-priority notification that nudges a user whose primary account
 * status is 0, one day after reset queues it. reset and doWork apply the same three checks: an
 * account exists, its status is 0, and the "session.lastPartialNotification" preference is still
 * 0. When any check fails, reset cancels the pending work and doWork posts nothing. doWork checks
 * again because the account may change during the delay. After posting, it stores the current time
 * in that preference, so every later reset cancels and every later run is a no-op.
 */
package com.prilato.android.gamecenter.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.AttractActivity
import com.prilato.android.gamecenter.kext.buildNotification
import com.prilato.android.gamecenter.kext.currentMillis
import com.prilato.android.gamecenter.kext.toPending
import java.util.concurrent.TimeUnit

class PartialNudgeWorker(
    context: Context, wp: WorkerParameters
) : Worker(context, wp) {

    /**
     * Tapping opens AttractActivity with the "justReg" extra; FLAG_UPDATE_CURRENT refreshes the
     * extras of a matching existing pending intent.
     */
    private fun createNudgeIntent(): PendingIntent {
        val mainIntent = Intent(applicationContext, AttractActivity::class.java).apply {
            putExtra("justReg", true)
        }

        return mainIntent.toPending(applicationContext, flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun doWork(): Result {
        Log.d(LOG_TAG, "Nudged!")

        // Returning success rather than failure or retry also when nothing is posted keeps
        // WorkManager from running the work again.
        val status = SessionManager.primary.account?.statusInfo ?: return Result.success()
        if (status.status != 0) {
            return Result.success()
        }

        val lastNotification = Preferences.sharedPrefs.getLong(
            "session.lastPartialNotification", 0L)
        // A nonzero timestamp means the nudge was already shown, so it appears at most once while
        // that preference remains.
        if (lastNotification != 0L) {
            return Result.success()
        }

        // The channel is made by the push service too, which may not have run in this process
        createDefaultChannel(applicationContext)
        val manager = NotificationManagerCompat.from(applicationContext)
        val longText = applicationContext.getText(R.string.partial_nudge_notif_detail)

        // The fixed ID 100 means a repeated post replaces the earlier notification instead of
        // adding another.
        manager.notify(
            NOTIFICATION_ID,
            applicationContext.buildNotification("default") {
                setSmallIcon(R.drawable.ic_gf_logo_black)
                color = ContextCompat.getColor(applicationContext, R.color.prilato_trim_color_dark)
                setContentTitle(applicationContext.getText(R.string.partial_nudge_notif_title))
                setContentText(longText)
                setStyle(NotificationCompat.BigTextStyle().bigText(longText))
                priority = NotificationCompat.PRIORITY_LOW
                setAutoCancel(true)
                setContentIntent(createNudgeIntent())
            })

        // Record for future references
        Preferences.sharedPrefs.edit {
            // This timestamp is the value both doWork and reset read to stop any further nudges.
            putLong("session.lastPartialNotification", currentMillis)
        }

        return Result.success()
    }

    companion object {
        private const val NOTIFICATION_ID = 100
        /**
         * 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day.
         */
        private val NOTIFICATION_DELAY_MS = (1000L * 60 * 60 * 24)
        /**
         * The unique-work name that ties reset's enqueue and cancel calls to the same job.
         */
        private const val TAG = "krieger.nudgeWorker"
        private val LOG_TAG = PartialNudgeWorker::class.java.simpleName

        /**
         * Keeps a nudge pending only while it could still be shown, cancelling any queued work
         * under TAG as soon as one check fails.
         */
        fun reset() {
            val status = SessionManager.primary.account?.statusInfo ?: let {
                WorkManager.getInstance(App.instance).cancelUniqueWork(TAG)
                Log.d(LOG_TAG, "Partial nudge (if any) cleared")
                return
            }

            if (status.status != 0) {
                WorkManager.getInstance(App.instance).cancelUniqueWork(TAG)
                Log.d(LOG_TAG, "Partial nudge (if any) cleared")
                return
            }

            val lastNotification = Preferences.sharedPrefs.getLong(
                "session.lastPartialNotification", 0L)
            if (lastNotification != 0L) {
                WorkManager.getInstance(App.instance).cancelUniqueWork(TAG)
                Log.d(LOG_TAG, "Partial nudge (if any) cleared")
                return
            }

            val nudger = OneTimeWorkRequestBuilder<PartialNudgeWorker>()
                    .setInitialDelay(NOTIFICATION_DELAY_MS, TimeUnit.MILLISECONDS)
                    .build()

            // KEEP leaves an already queued nudge untouched, so repeated reset calls do not
            // restart the one-day delay. A new request is queued only once none is pending.
            WorkManager.getInstance(App.instance).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, nudger)
            Log.d(LOG_TAG, "Partial nudge (re)set")
        }
    }
}
