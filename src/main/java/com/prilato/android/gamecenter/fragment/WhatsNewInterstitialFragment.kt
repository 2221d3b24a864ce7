/*
 * Shows the "what's new" notes for one app version, found in the startup config by the integer
 * version argument, as one inflated text row per item. The host activity is closed when no notes
 * match the version or when the close button is tapped.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.other.`object`.Startup

class WhatsNewInterstitialFragment: BaseFragment() {
    /**
     * Looked up lazily once. A missing arguments bundle or version key falls back to 0 before the
     * lookup.
     */
    private val versionInfo: Startup.VersionInfo? by lazy { Config.startup.findVersionInfo(arguments?.getInt(ARG_VERSION, 0) ?: 0) }

    override val analyticsPath: String?
        get() = "/WhatsNew"

    @SuppressLint("SetTextI18n")
    private fun initItems(group: ViewGroup) {
        versionInfo?.items?.forEach {
            group.addView(
                (LayoutInflater.from(group.context).inflate(R.layout.template_interstitial_detail, group, false) as TextView).apply {
                    // Each item is parsed as HTML after a prefix entity, so any markup inside an
                    // item is rendered rather than shown literally.
                    text = Html.fromHtml("&#8226; $it", null, null)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing only schedules the close, so onCreateView can still run; initItems tolerates
        // the null through its safe calls.
        if (versionInfo == null) activity?.finish()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_whats_new_interstitial, container, false)
        view.findViewById<View>(R.id.close).setOnClickListener { activity?.finish() }

        // The layout's items view must be a ViewGroup, or this cast throws.
        initItems(view.findViewById<View>(R.id.items) as ViewGroup)


        return view
    }

    companion object {
        const val ARG_VERSION = "version"
    }
}
