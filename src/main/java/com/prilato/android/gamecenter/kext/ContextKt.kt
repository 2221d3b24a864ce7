/*
 * Context and Intent helpers used across the app. They build notifications, grant URI access to
 * every activity that can handle an intent, probe the current network, load animations and tinted
 * drawables, and show a long Snackbar alert. Each function stands alone. The alert passes long
 * messages to MessageDetailActivity through the "message" extra, and vector relies on tintify from
 * the drawable helpers.
 */
package com.prilato.android.gamecenter.kext

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.MessageDetailActivity
import com.google.android.material.snackbar.Snackbar
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService

@Suppress("DEPRECATION")
fun Context.buildNotification(
        channelId: String,
        block: NotificationCompat.Builder.() -> Unit): Notification {
    return NotificationCompat.Builder(this, channelId).apply(block).build()
}

fun Context.grantPermissions(intent: Intent, fileUri: Uri) {
    // Read and write access to fileUri goes to the package of each activity that matches the
    // intent with MATCH_DEFAULT_ONLY. With no match, nothing is granted.
    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .forEach { resolveInfo ->
                grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        fileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
}

fun Context.isOnLte(): Boolean {
    // A missing TelephonyManager gives null, which makes the result false.
    val networkType = (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkType
    return networkType == TelephonyManager.NETWORK_TYPE_LTE
}

val Context.isOnWifi: Boolean
    get() {
        val networkInfo = this.getSystemService<ConnectivityManager>()!!.activeNetworkInfo
        // True only when there is an active network that is Wi-Fi and connected; no active network
        // gives false.
        return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
    }

fun Context.loadAnimation(@AnimRes animRes: Int): Animation = AnimationUtils.loadAnimation(this, animRes)

inline fun <reified T : Activity> Context.newIntent(block: Intent.() -> Unit = {}) =
        Intent(this, T::class.java).apply(block)

fun showGenericAlert(view: View?, s: String?) {
    // A null message or view shows nothing.
    val msg = when {
        s == null -> return
        view == null -> return
        else -> s
    }
    view.snackbar(msg, Snackbar.LENGTH_LONG) {
        // Messages over 105 characters, for example one of 120, get a Details action that opens
        // MessageDetailActivity with the full text. Shorter messages get no action.
        if (msg.length > 105) {
            it.setAction(R.string.details) { view ->
                val context = view.context
                val intent = Intent(context, MessageDetailActivity::class.java)
                intent.putExtra("message", msg)
                context.startActivity(intent)
            }
        }
        it.textView?.run {
            maxLines = 5
        }
    }
}

fun Intent.toPending(context: Context, requestCode: Int = 0,
                     flags: Int = 0): PendingIntent {
    return PendingIntent.getActivity(context, requestCode, this, flags)
}

@Suppress("UNUSED")
fun Context.vector(@DrawableRes resId: Int, @ColorRes tint: Int = 0): Drawable? {
    // Resource id 0 yields null. Tint 0 leaves the drawable untinted; any other tint resource is
    // resolved to a colour and applied.
    return when {
        resId != 0 -> ContextCompat.getDrawable(this, resId)!!.apply {
            when {
                tint != 0 -> tintify(ContextCompat.getColor(this@vector, tint))
            }
        }
        else -> null
    }
}
