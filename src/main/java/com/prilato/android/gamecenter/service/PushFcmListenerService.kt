/*
 * Turns Firebase push messages into system notifications. onMessageReceived reads the "extra" data
 * field and parses it with Gson into a Notification. It drops the message when it is meant for a
 * different account than the primary session, and otherwise passes it to handleNotification, which
 * shows it and sends a "received" analytics event. showNotification posts either a plain big-text
 * notification or, for product notifications, a custom RemoteViews layout whose box art Glide
 * loads afterwards. onNewToken registers the session token again through PushHelper.
 */
package com.prilato.android.gamecenter.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.NotificationTarget
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.crashlytics.android.Crashlytics
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.MainActivity
import com.prilato.android.gamecenter.api.push.`object`.Notification
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.google.firebase.messaging.FirebaseMessagingService
import androidx.core.app.NotificationManagerCompat

class PushFcmListenerService : FirebaseMessagingService() {

    companion object {
        const val INTENT_EXTRA_ANALYTICS_ID = "analyticsId"
        const val INTENT_EXTRA_OBJECT_URI = "objectUri"

        private val LOG_TAG = PushFcmListenerService::class.java.simpleName

        /** What a tap on [notification] opens, here or in the in-app list. */
        fun createOpenIntent(notification: Notification, context: Context): Intent {
            // When the notification supplies no intent of its own, a tap falls back to
            // MainActivity; either way the same analytics id and object URI extras are attached.
            val intent = notification.createIntent(context) ?: Intent(context, MainActivity::class.java)

            return intent.apply {
                putExtra(INTENT_EXTRA_ANALYTICS_ID, notification.analyticsId())
                putExtra(INTENT_EXTRA_OBJECT_URI, notification.objectUri)
            }
        }
    }

    private fun createPendingIntent(notification: Notification, context: Context): PendingIntent {
        val intent = createOpenIntent(notification, context)

        // The request code matches the notification id, so each notification keeps its own
        // PendingIntent. Android matches PendingIntents without comparing extras, so with a shared
        // request code FLAG_UPDATE_CURRENT would let the latest extras overwrite earlier ones.
        val requestCode = notification.received.millis.toInt()
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun handleNotification(notification: Notification) {
        // Show notification
        try {
            // A failure here is logged and reported but not rethrown, so the analytics event below
            // is still sent even when nothing was shown.
            showNotification(notification)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error showing notification", e)
            Crashlytics.logException(e)
        }

        // Track analytics
        val analyticsId = notification.analyticsId()
        TrackerUtil.sendEvent("notifications", "received", analyticsId)

        Log.v(LOG_TAG, "Analytics: notifications/received/$analyticsId")
    }

    /**
     * A message with no accountId is accepted for every account; otherwise its accountId must
     * equal the primary session's, so a message for another account is dropped.
     */
    private fun isRecipientKnown(notification: Notification): Boolean {
        // Note: If accountId is null then assume it is intended for all accounts
        if (notification.accountId == null)                 return true
        if (notification.accountId != SessionManager.primary.accountId)    return false

        return true
    }

    private fun parseNotification(rawJson: String): Notification? {
        // The DateTime adapter lets Gson build the received field. Gson returns null for an empty
        // string, which the caller treats as nothing to show, while malformed JSON throws and is
        // caught in onMessageReceived.
        return GsonBuilder().registerTypeAdapter(DateTime::class.java, DateTime.GsonAdapter()).create().fromJson(rawJson, Notification::class.java)
    }

    private fun showNotification(notification: Notification) {
        val builder = NotificationCompat.Builder(this, "default")
                .setSmallIcon(notificationIconResource(notification.uri))
                .setColor(ContextCompat.getColor(this, R.color.prilato_trim_color_dark))
                .setContentTitle(notification.title)
                .setContentText(notification.description)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notification.description))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(createPendingIntent(notification, this))

        // Two messages received in the same millisecond share this id, so the later notify
        // replaces the earlier notification.
        val notificationId = notification.received.millis.toInt()

        // Custom view only when the notification includes a product
        if (notification.includesProduct) {
            // Custom view
            val dateFormat      = android.text.format.DateFormat.getMediumDateFormat(this)
            val timeFormat      = android.text.format.DateFormat.getTimeFormat(this)
            val remoteViews     = RemoteViews(packageName, R.layout.template_notification_bar)

            remoteViews.setTextViewText(R.id.title, notification.title)
            remoteViews.setTextViewText(R.id.description, notification.description)
            // The received time is shown as the locale's medium date followed by its time format.
            remoteViews.setTextViewText(R.id.received, notification.received.toString(dateFormat) + " " + notification.received.toString(timeFormat))

            builder.setContent(remoteViews)

            // Set notification on NotificationManager
            val systemNotification = builder.build()
            // The notification is posted before the box art is requested, so it appears right away
            // without the image.
            NotificationManagerCompat.from(this).notify(notificationId, systemNotification)

            // Fetch icon bitmap and set on notification
            val iconWidth = resources.getDimensionPixelSize(R.dimen.notification_bar_boxart_width)
            // try parsing notification.objectId as Long
            val productId = notification.objectId?.run { toLongOrNull() }
            if(productId!=null) {
                // Target that puts the loaded box art into the notification's remote views
                val target = NotificationTarget(this, R.id.icon_boxart, remoteViews, systemNotification, notificationId)

                // Glide's into must be called on the main thread, and onMessageReceived runs on a
                // background thread, so the request is posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    Glide.with(applicationContext).asBitmap().load(Config.startup.formatBoxArt(iconWidth, productId)).into(target)
                }
            }
        }
        // Simple notification
        else {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before any message is handled, so createDefaultChannel has finished before
        // showNotification posts on the "default" channel id.
        createDefaultChannel(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        remoteMessage ?: return

        try {
            // Messages whose data payload has no "extra" entry are ignored without logging.
            val rawExtra = remoteMessage.data?.get("extra") ?: return
            if (Config.isConsoleLoggingEnabled)   Log.d(LOG_TAG, "JSON: $rawExtra")

            val notification = parseNotification(rawExtra) ?: return
            if (!isRecipientKnown(notification)) return

            handleNotification(notification)
        } catch (e: Exception) {
            // Parse and handling errors are reported to Crashlytics instead of escaping the
            // service; the stack trace is printed only when console logging is enabled.
            if (Config.isConsoleLoggingEnabled)   e.printStackTrace()
            Crashlytics.logException(e)
        }
    }

    /**
     * The fcmToken argument is not used; when the session has a token, it is unregistered and then
     * registered again, and without one nothing happens.
     */
    override fun onNewToken(fcmToken: String) {
        val token = SessionManager.primary.token
        if (token != null) {
            PushHelper.unregister(token)
            PushHelper.register(token)
        }
    }
}
