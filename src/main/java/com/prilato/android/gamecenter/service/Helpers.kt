package com.prilato.android.gamecenter.service

import com.prilato.android.gamecenter.R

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
