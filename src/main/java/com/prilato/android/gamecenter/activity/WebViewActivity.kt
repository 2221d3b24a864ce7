/*
 * Shows a web page in a WebViewFragment, taking its title and URL from the launching intent.
 * onCreate sets the window title from the title extra, and createFragment copies that title as
 * "name" and the URL as "url" into the fragment's arguments.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle

import com.prilato.android.gamecenter.fragment.WebViewFragment

import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

open class WebViewActivity : SubActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent?.getStringExtra(EXTRA_TITLE)
    }

    override fun createFragment() = WebViewFragment().apply {
        arguments = bundle {
            this.put("name", intent?.getStringExtra(EXTRA_TITLE))
            this.put("url", intent?.getStringExtra(EXTRA_URL))
        }
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
    }
}
