package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.SettingsActivity

/**
 * The Following tab of NewsPlusFragment for a signed-in user who follows nothing yet: tells how
 * to follow games and opens the news settings (auto-follow).
 */
class NewsPlusOnboardFragment : BaseFragment() {

    override val analyticsPath: String?
        get() = "/NewsPlus/Onboard"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null)
            return null

        return inflater.inflate(R.layout.fragment_news_plus_onboard, container, false).apply {
            findViewById<View>(R.id.settings).setOnClickListener {
                activity?.let { ctxt ->
                    ctxt.startActivity(Intent(ctxt, SettingsActivity::class.java).putExtra("initialView", 11))
                }
            }
        }
    }
}
