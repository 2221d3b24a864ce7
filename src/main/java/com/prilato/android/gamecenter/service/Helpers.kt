package com.prilato.android.gamecenter.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.prilato.android.gamecenter.R

/**
 * Creates the "default" channel that every notification of the app posts on (the push service and
 * the partial-account nudge). Notification channels exist only from API 26; creating a channel
 * again with an existing id does not add a duplicate.
 */
fun createDefaultChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val channelDefault = NotificationChannel("default", context.getString(R.string.all_notifications), NotificationManager.IMPORTANCE_DEFAULT)
    NotificationManagerCompat.from(context).createNotificationChannel(channelDefault)
}

fun notificationIconResource(notifUri: String): Int {
    return when {
        notifUri.startsWith("gf://notifications/titleShipped/") -> {
            R.drawable.ic_disc_shipped_black
        }
        notifUri.startsWith("gf://notifications/titleReceived/") -> {
            R.drawable.ic_disc_received_black
        }
        notifUri.startsWith("gf://notifications/ccExpiration/") -> {
            R.drawable.ic_credit_card_black
        }
        notifUri.startsWith("gf://notifications/reacReminder/") -> {
            R.drawable.ic_reactivate_black
        }
        notifUri.startsWith("gf://notifications/rewards/") -> {
            R.drawable.ic_dollar_sign_black
        }
        notifUri.startsWith("gf://notifications/sale/") -> {
            R.drawable.ic_notification_sale
        }
        notifUri.startsWith("gf://notifications/priceDrop/") -> {
            R.drawable.ic_notification_price_drop_black
        }
        else -> {
            // Any other URI, including an empty one, gets the generic push icon.
            R.drawable.ic_push_notif
        }
    }
}
