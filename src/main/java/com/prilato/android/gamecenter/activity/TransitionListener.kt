package com.prilato.android.gamecenter.activity

import android.app.Activity
import android.graphics.drawable.Drawable
import androidx.core.app.ActivityCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Starts the activity's postponed enter transition once the shared image has loaded, or failed to,
 * so the transition never waits for good. Glide still sets the image itself.
 */
class TransitionListener(private val activity: Activity) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        ActivityCompat.startPostponedEnterTransition(activity)
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        ActivityCompat.startPostponedEnterTransition(activity)
        return false
    }
}
