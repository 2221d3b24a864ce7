/*
 * Sends each event and screen view to both the app's Google Analytics tracker and Firebase
 * Analytics. sendEvent builds a GA event from the category, the action and an optional label, then
 * logs a Firebase event named category_action.
 */
package com.prilato.android.gamecenter.utility

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.analytics.FirebaseAnalytics

import com.prilato.android.gamecenter.kext.put

object TrackerUtil {
    /**
     * GA events
     */
    fun sendEvent(category: String, action: String, label: String? = null) {
        App.instance.tracker.send(HitBuilders.EventBuilder().apply {
            setCategory(category)
            setAction(action)
            if (label != null)
                setLabel(label)
        }.build())

        // firebase
        FirebaseAnalytics.getInstance(App.instance).logEvent(
            category.replace("[^A-Za-z0-9_]".toRegex(), "") + "_" + action.replace(
                "[^A-Za-z0-9_]".toRegex(),
                ""
            ),
            Bundle().apply {
                this.put("category", category)
                this.put("label", label)
            }
        )
    }

    /**
     * Track with GA when adding to cart
     */
    fun trackGaAddToCart(product: ProductBasic, offerType: String) {
        // Only the exact string "Keep" maps to the "keep" action; any other offerType maps to
        // "buy", with the product id as the label.
        sendEvent("cart", if ("Keep" == offerType) "keep" else "buy", product.id.toString())
    }

    /**
     * Track with GA when screen viewed
     */
    fun trackScreenView(path: String, activity: Activity?) {
        App.instance.tracker.apply {
            setScreenName(path)
            send(HitBuilders.ScreenViewBuilder().build())
        }

        //firebase
        activity?.also {
            // The Firebase screen is set only when an activity is given, while the GA screen view
            // is always sent.
            FirebaseAnalytics.getInstance(App.instance).setCurrentScreen(it, path, null)
        }
        Log.d("TrackerUtil", "track $path")
    }
}
