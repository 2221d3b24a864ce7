/*
 * Reads a video URL from the launching intent and closes at once if none is given; otherwise it
 * sets up the toolbar with up navigation and adds a player fragment. The fragment and screen-view
 * block only runs when no fragment is found under R.id.content. A URL for which isYouTubeURL holds
 * goes to YouTubeWebViewFragment and any other URL to VideoPlayerFragment, both under the "url"
 * argument key. The error overloads all end in showGenericAlert, anchored on the bound container
 * view.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.analyticsCategory
import com.prilato.android.gamecenter.api.retail.`object`.analyticsName
import com.prilato.android.gamecenter.fragment.VideoPlayerFragment
import com.prilato.android.gamecenter.fragment.YouTubeWebViewFragment
import com.prilato.android.gamecenter.kext.isYouTubeURL
import com.prilato.android.gamecenter.kext.runTransactionIfMissing
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.utility.TrackerUtil

import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.BindView

/**
 * Plays a video
 */
class VideoPlayerActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity {
    /**
     * Filled through bindViews in onCreate and handed to showGenericAlert for every error message.
     */
    @BindView(layoutId = R.id.container)
    private var container: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        bindViews(this)

        val videoUrl = intent?.getStringExtra(EXTRA_URL)
        // A missing extra, or a null intent, logs and finishes; the return skips the toolbar and
        // fragment setup.
        if (videoUrl == null) {
            Log.e(LOG_TAG, "No URL supplied")
            finish()
            return
        }

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        if (supportFragmentManager.findFragmentById(R.id.content) == null) {
            // Tracking happens only when a Product extra is present; for product id 42 the path
            // reads "/<category>/<name>/Videos/42/<url>".
            intent?.getParcelableExtra<Product>(EXTRA_PRODUCT)?.let { product ->
                TrackerUtil.trackScreenView(
                        "/" + product.platform.analyticsCategory() + "/" + product.platform.analyticsName()
                                + "/Videos/" + product.id + "/" + videoUrl, this)
            }

            // The same URL travels under the "url" key whichever fragment is chosen.
            val fragment = if (videoUrl.isYouTubeURL) {
                YouTubeWebViewFragment().apply {
                    arguments = bundle { this.put("url", videoUrl) }
                }
            } else {
                VideoPlayerFragment().apply {
                    arguments = bundle { this.put("url", videoUrl) }
                }
            }

            runTransactionIfMissing(R.id.container) {
                add(R.id.container, fragment)
            }
        }

    }

    companion object {
        private val LOG_TAG = VideoPlayerActivity::class.java.simpleName

        /**
         * Intent keys that callers must use: EXTRA_URL is required and EXTRA_PRODUCT is optional.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_PRODUCT = "product"
    }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) {
        // The resolved text is shown as it is.
        showErrorMessage(message = getString(stringResId, *args))
    }

    /**
     * This resolves to the format overload with an empty argument array, so the resource text
     * still goes through String.format.
     */
    override fun showErrorMessage(stringResId: Int) {
        showErrorMessage(getString(stringResId), *arrayOf<Any>())
    }

    /**
     * The named argument below selects the String? overload rather than calling this one again.
     */
    override fun showErrorMessage(format: String, vararg args: Any) {
        showErrorMessage(message = String.format(format, *args))
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    override fun hideErrorPane() {
    }
}
